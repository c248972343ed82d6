/*
 * Gives callers typed, non-null references to twenty views of one inflated layout, kept in final
 * fields so each view is looked up only once. inflate builds the tree from R.layout.fragment_home
 * and passes its top view to bind, which can also be called directly on an existing tree. bind
 * resolves the ids in field order and throws a NullPointerException naming the first missing one.
 * Otherwise, it casts the top view to CoordinatorLayout and stores every reference. One field,
 * rvSections, has the app's own HomeRailsRecyclerView type, so the layout must supply that class
 * under that id.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;
import com.zalrevan.app.util.HomeRailsRecyclerView;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView bannerContainer;

  /**
   * Declared as TextView, so any TextView, including subclasses, satisfies the lookup for this id.
   */
  @NonNull
  public final TextView btnBannerDetails;

  @NonNull
  public final TextView btnBannerFavorite;

  @NonNull
  public final TextView btnBannerPlay;

  @NonNull
  public final TextView btnCatalogFilter;

  @NonNull
  public final LinearLayout dotsContainer;

  @NonNull
  public final AppBarLayout homeAppBar;

  @NonNull
  public final ImageView ivBanner;

  @NonNull
  public final ImageView ivBannerBackdrop;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvCategoryGrid;

  /**
   * Typed as the app's HomeRailsRecyclerView, so callers reach its own members without a cast; the
   * view under this id must be that class or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final HomeRailsRecyclerView rvSections;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final HorizontalScrollView tabScrollView;

  @NonNull
  public final LinearLayout topDarkCards;

  @NonNull
  public final TextView tvBannerEyebrow;

  @NonNull
  public final TextView tvBannerMeta;

  @NonNull
  public final TextView tvBannerSynopsis;

  @NonNull
  public final TextView tvBannerTitle;

  @NonNull
  public final TextView tvCategoryStatus;

  /**
   * Private and only called from bind once all twenty lookups have returned non-null, so no field
   * of a built instance is ever null.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView bannerContainer, @NonNull TextView btnBannerDetails,
      @NonNull TextView btnBannerFavorite, @NonNull TextView btnBannerPlay,
      @NonNull TextView btnCatalogFilter, @NonNull LinearLayout dotsContainer,
      @NonNull AppBarLayout homeAppBar, @NonNull ImageView ivBanner,
      @NonNull ImageView ivBannerBackdrop, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvCategoryGrid, @NonNull HomeRailsRecyclerView rvSections,
      @NonNull LinearLayout tabContainer, @NonNull HorizontalScrollView tabScrollView,
      @NonNull LinearLayout topDarkCards, @NonNull TextView tvBannerEyebrow,
      @NonNull TextView tvBannerMeta, @NonNull TextView tvBannerSynopsis,
      @NonNull TextView tvBannerTitle, @NonNull TextView tvCategoryStatus) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.btnBannerDetails = btnBannerDetails;
    this.btnBannerFavorite = btnBannerFavorite;
    this.btnBannerPlay = btnBannerPlay;
    this.btnCatalogFilter = btnCatalogFilter;
    this.dotsContainer = dotsContainer;
    this.homeAppBar = homeAppBar;
    this.ivBanner = ivBanner;
    this.ivBannerBackdrop = ivBannerBackdrop;
    this.progressBar = progressBar;
    this.rvCategoryGrid = rvCategoryGrid;
    this.rvSections = rvSections;
    this.tabContainer = tabContainer;
    this.tabScrollView = tabScrollView;
    this.topDarkCards = topDarkCards;
    this.tvBannerEyebrow = tvBannerEyebrow;
    this.tvBannerMeta = tvBannerMeta;
    this.tvBannerSynopsis = tvBannerSynopsis;
    this.tvBannerTitle = tvBannerTitle;
    this.tvCategoryStatus = tvCategoryStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, so the returned tree is detached and has
    // no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the root is added manually afterwards, because attaching
    // through inflate would return parent instead of the layout's top view, which bind must
    // receive.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      // Lookups follow field order, which decides what a failure reports: if homeAppBar and
      // tvBannerTitle are both absent, the message names homeAppBar and tvBannerTitle is never
      // searched for.
      id = R.id.bannerContainer;
      MaterialCardView bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.btnBannerDetails;
      TextView btnBannerDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerDetails == null) {
        break missingId;
      }

      id = R.id.btnBannerFavorite;
      TextView btnBannerFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerFavorite == null) {
        break missingId;
      }

      id = R.id.btnBannerPlay;
      TextView btnBannerPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerPlay == null) {
        break missingId;
      }

      id = R.id.btnCatalogFilter;
      TextView btnCatalogFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalogFilter == null) {
        break missingId;
      }

      id = R.id.dotsContainer;
      LinearLayout dotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (dotsContainer == null) {
        break missingId;
      }

      id = R.id.homeAppBar;
      AppBarLayout homeAppBar = ViewBindings.findChildViewById(rootView, id);
      if (homeAppBar == null) {
        break missingId;
      }

      id = R.id.ivBanner;
      ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivBanner == null) {
        break missingId;
      }

      id = R.id.ivBannerBackdrop;
      ImageView ivBannerBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerBackdrop == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvCategoryGrid;
      RecyclerView rvCategoryGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvCategoryGrid == null) {
        break missingId;
      }

      id = R.id.rvSections;
      // The implicit cast to HomeRailsRecyclerView happens on this assignment, so a view of
      // another class under this id throws ClassCastException here rather than reaching the null
      // check.
      HomeRailsRecyclerView rvSections = ViewBindings.findChildViewById(rootView, id);
      if (rvSections == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabScrollView;
      HorizontalScrollView tabScrollView = ViewBindings.findChildViewById(rootView, id);
      if (tabScrollView == null) {
        break missingId;
      }

      id = R.id.topDarkCards;
      LinearLayout topDarkCards = ViewBindings.findChildViewById(rootView, id);
      if (topDarkCards == null) {
        break missingId;
      }

      id = R.id.tvBannerEyebrow;
      TextView tvBannerEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerEyebrow == null) {
        break missingId;
      }

      id = R.id.tvBannerMeta;
      TextView tvBannerMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerMeta == null) {
        break missingId;
      }

      id = R.id.tvBannerSynopsis;
      TextView tvBannerSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerSynopsis == null) {
        break missingId;
      }

      id = R.id.tvBannerTitle;
      TextView tvBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvCategoryStatus;
      TextView tvCategoryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryStatus == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeed; the cast throws ClassCastException if the
      // layout's top element is not a CoordinatorLayout.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, bannerContainer,
          btnBannerDetails, btnBannerFavorite, btnBannerPlay, btnCatalogFilter, dotsContainer,
          homeAppBar, ivBanner, ivBannerBackdrop, progressBar, rvCategoryGrid, rvSections,
          tabContainer, tabScrollView, topDarkCards, tvBannerEyebrow, tvBannerMeta,
          tvBannerSynopsis, tvBannerTitle, tvCategoryStatus);
    }
    // id keeps the value of the failed lookup, and getResourceName renders it as
    // package:type/entry text so the message shows a name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind's NonNull contract, so a mismatch between
    // layout and binding shows up when binding, not at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
