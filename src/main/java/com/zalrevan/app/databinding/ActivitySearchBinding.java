/*
 * Gives callers typed, non-null references to fourteen views of one inflated layout, kept in final
 * fields so each view is looked up only once. inflate builds the tree from
 * R.layout.activity_search and passes its top view to bind, which can also be called directly on
 * an existing tree. bind resolves the ids in field order and stops with a NullPointerException
 * naming the first one it cannot find. Otherwise, it casts the top view to ConstraintLayout and
 * stores everything. No listeners, adapters or state are set up here; the binding only carries
 * references.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrevan.app.R;

public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnSearchBack;

  @NonNull
  public final MaterialButton btnSearchMore;

  @NonNull
  public final Chip chipSearchAll;

  @NonNull
  public final Chip chipSearchLive;

  @NonNull
  public final Chip chipSearchMovies;

  @NonNull
  public final Chip chipSearchSeries;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final ProgressBar progressSearch;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final ChipGroup searchFilterGroup;

  @NonNull
  public final HorizontalScrollView searchFilterScroll;

  @NonNull
  public final TextInputLayout searchInputLayout;

  @NonNull
  public final TextView tvSearchStatus;

  @NonNull
  public final TextView tvSearchTitle;

  /**
   * Only bind calls this, after every lookup has returned non-null; it stores references and
   * performs no checks itself.
   */
  private ActivitySearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnSearchBack, @NonNull MaterialButton btnSearchMore,
      @NonNull Chip chipSearchAll, @NonNull Chip chipSearchLive, @NonNull Chip chipSearchMovies,
      @NonNull Chip chipSearchSeries, @NonNull TextInputEditText etSearch,
      @NonNull ProgressBar progressSearch, @NonNull RecyclerView rvSearchResults,
      @NonNull ChipGroup searchFilterGroup, @NonNull HorizontalScrollView searchFilterScroll,
      @NonNull TextInputLayout searchInputLayout, @NonNull TextView tvSearchStatus,
      @NonNull TextView tvSearchTitle) {
    this.rootView = rootView;
    this.btnSearchBack = btnSearchBack;
    this.btnSearchMore = btnSearchMore;
    this.chipSearchAll = chipSearchAll;
    this.chipSearchLive = chipSearchLive;
    this.chipSearchMovies = chipSearchMovies;
    this.chipSearchSeries = chipSearchSeries;
    this.etSearch = etSearch;
    this.progressSearch = progressSearch;
    this.rvSearchResults = rvSearchResults;
    this.searchFilterGroup = searchFilterGroup;
    this.searchFilterScroll = searchFilterScroll;
    this.searchInputLayout = searchInputLayout;
    this.tvSearchStatus = tvSearchStatus;
    this.tvSearchTitle = tvSearchTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment, so the returned tree is
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater: with true it would return parent rather than
    // the layout's top view, and bind needs the top view to find the children and perform its
    // cast.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    // A null parent with attachToParent true reaches addView on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      // The order of lookups sets which id the exception names: if both chipSearchLive and
      // tvSearchTitle are missing, the message names chipSearchLive and the later lookups never
      // run.
      id = R.id.btnSearchBack;
      ImageButton btnSearchBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchBack == null) {
        break missingId;
      }

      id = R.id.btnSearchMore;
      MaterialButton btnSearchMore = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchMore == null) {
        break missingId;
      }

      id = R.id.chipSearchAll;
      // Each chip is searched for from rootView, not from searchFilterGroup, so binding succeeds
      // wherever the chips sit in the tree; nothing here checks that they are inside that group.
      Chip chipSearchAll = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchAll == null) {
        break missingId;
      }

      id = R.id.chipSearchLive;
      Chip chipSearchLive = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchLive == null) {
        break missingId;
      }

      id = R.id.chipSearchMovies;
      Chip chipSearchMovies = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchMovies == null) {
        break missingId;
      }

      id = R.id.chipSearchSeries;
      Chip chipSearchSeries = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchSeries == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progressSearch;
      ProgressBar progressSearch = ViewBindings.findChildViewById(rootView, id);
      if (progressSearch == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      // Only the reference is captured; no adapter or layout manager is attached here, so the
      // caller has to set them.
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.searchFilterGroup;
      ChipGroup searchFilterGroup = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterGroup == null) {
        break missingId;
      }

      id = R.id.searchFilterScroll;
      HorizontalScrollView searchFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterScroll == null) {
        break missingId;
      }

      id = R.id.searchInputLayout;
      TextInputLayout searchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchInputLayout == null) {
        break missingId;
      }

      id = R.id.tvSearchStatus;
      TextView tvSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchStatus == null) {
        break missingId;
      }

      id = R.id.tvSearchTitle;
      TextView tvSearchTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout; any other type throws
      // ClassCastException even when all fourteen children were found.
      return new ActivitySearchBinding((ConstraintLayout) rootView, btnSearchBack, btnSearchMore,
          chipSearchAll, chipSearchLive, chipSearchMovies, chipSearchSeries, etSearch,
          progressSearch, rvSearchResults, searchFilterGroup, searchFilterScroll, searchInputLayout,
          tvSearchStatus, tvSearchTitle);
    }
    // id still holds the value from the failed lookup, and getResourceName turns it into its
    // readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
