/*
 * Gives callers typed, non-null references to fifteen views of one inflated layout, kept in final
 * fields so each view is looked up only once. inflate builds the tree from
 * R.layout.activity_detail and passes its top view to bind, which can also be called directly on
 * an existing tree. bind resolves the ids in field order and stops with a NullPointerException
 * naming the first one it cannot find. Otherwise, it casts the top view to FrameLayout and stores
 * everything. No listeners or state are set up here; the binding only carries references.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalrevan.app.R;

/**
 * The fifteen public fields are final and set only in the private constructor, so a binding, once
 * made, always points at the same views. Code that needs a different tree must call bind again and
 * get a new object.
 */
public final class ActivityDetailBinding implements ViewBinding {
  /**
   * Kept with the concrete FrameLayout type, so getRoot can hand back that type with no cast at
   * the call site. It is the very view that bind received.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnMyList;

  @NonNull
  public final MaterialButton btnPlayDetail;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final LinearLayout episodeList;

  @NonNull
  public final ImageView ivDetailBanner;

  @NonNull
  public final ImageView ivDetailPoster;

  @NonNull
  public final LinearLayout seasonSection;

  @NonNull
  public final LinearLayout seasonTabs;

  @NonNull
  public final TextView tvDetailCategory;

  @NonNull
  public final TextView tvDetailDescription;

  @NonNull
  public final TextView tvDetailRating;

  @NonNull
  public final TextView tvDetailTitle;

  @NonNull
  public final TextView tvDetailYear;

  @NonNull
  public final TextView tvEpisodesStatus;

  /**
   * Private, so bind is its only caller and every argument has already passed its own null check.
   * The constructor performs no lookups and assumes the argument order matches the field list.
   */
  private ActivityDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnMyList,
      @NonNull MaterialButton btnPlayDetail,
      @NonNull ScrollView detailScroll,
      @NonNull LinearLayout episodeList,
      @NonNull ImageView ivDetailBanner,
      @NonNull ImageView ivDetailPoster,
      @NonNull LinearLayout seasonSection,
      @NonNull LinearLayout seasonTabs,
      @NonNull TextView tvDetailCategory,
      @NonNull TextView tvDetailDescription,
      @NonNull TextView tvDetailRating,
      @NonNull TextView tvDetailTitle,
      @NonNull TextView tvDetailYear,
      @NonNull TextView tvEpisodesStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMyList = btnMyList;
    this.btnPlayDetail = btnPlayDetail;
    this.detailScroll = detailScroll;
    this.episodeList = episodeList;
    this.ivDetailBanner = ivDetailBanner;
    this.ivDetailPoster = ivDetailPoster;
    this.seasonSection = seasonSection;
    this.seasonTabs = seasonTabs;
    this.tvDetailCategory = tvDetailCategory;
    this.tvDetailDescription = tvDetailDescription;
    this.tvDetailRating = tvDetailRating;
    this.tvDetailTitle = tvDetailTitle;
    this.tvDetailYear = tvDetailYear;
    this.tvEpisodesStatus = tvEpisodesStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // No lookup happens here. The same reference is returned on every call for the life of the
    // binding.
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the new tree takes no layout parameters from a container and is
    // added nowhere. The caller must place the root itself, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout's own top view rather than
    // the parent. bind needs that top view, because it searches below it and casts it.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // If attachToParent is true while parent is null, addView is called on null and throws
    // NullPointerException. Callers asking for attachment must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the top of a tree that holds all fifteen ids, and must itself be a
   * FrameLayout. Any view not yet inflated, or behind another id, makes the call throw.
   */
  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    // Each failed lookup breaks out of this labelled block. The block ends in a return, so the two
    // statements after it run only when a view is missing.
    missingId: {
      // The checks run in field order, which fixes which id the error reports. If both btnMyList
      // and seasonTabs are absent, the message names btnMyList, because it is checked second.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMyList;
      MaterialButton btnMyList = ViewBindings.findChildViewById(rootView, id);
      if (btnMyList == null) {
        break missingId;
      }

      id = R.id.btnPlayDetail;
      MaterialButton btnPlayDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayDetail == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.episodeList;
      LinearLayout episodeList = ViewBindings.findChildViewById(rootView, id);
      if (episodeList == null) {
        break missingId;
      }

      id = R.id.ivDetailBanner;
      ImageView ivDetailBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivDetailBanner == null) {
        break missingId;
      }

      id = R.id.ivDetailPoster;
      ImageView ivDetailPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivDetailPoster == null) {
        break missingId;
      }

      id = R.id.seasonSection;
      LinearLayout seasonSection = ViewBindings.findChildViewById(rootView, id);
      if (seasonSection == null) {
        break missingId;
      }

      id = R.id.seasonTabs;
      LinearLayout seasonTabs = ViewBindings.findChildViewById(rootView, id);
      if (seasonTabs == null) {
        break missingId;
      }

      id = R.id.tvDetailCategory;
      TextView tvDetailCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailCategory == null) {
        break missingId;
      }

      id = R.id.tvDetailDescription;
      TextView tvDetailDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailDescription == null) {
        break missingId;
      }

      id = R.id.tvDetailRating;
      TextView tvDetailRating = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailRating == null) {
        break missingId;
      }

      id = R.id.tvDetailTitle;
      TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTitle == null) {
        break missingId;
      }

      id = R.id.tvDetailYear;
      TextView tvDetailYear = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailYear == null) {
        break missingId;
      }

      id = R.id.tvEpisodesStatus;
      TextView tvEpisodesStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodesStatus == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups return non-null. The cast throws ClassCastException
      // if the layout's top element is not a FrameLayout.
      return new ActivityDetailBinding((FrameLayout) rootView, btnBack, btnMyList,
          btnPlayDetail, detailScroll, episodeList, ivDetailBanner, ivDetailPoster, seasonSection,
          seasonTabs, tvDetailCategory, tvDetailDescription, tvDetailRating, tvDetailTitle,
          tvDetailYear, tvEpisodesStatus);
    }
    // id keeps the value it held at the failing break. getResourceName turns it into a readable
    // package:type/entry name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a half-filled binding and
    // need no null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
