/*
 * Binds the main screen's views, a drawer, bottom navigation, header buttons and a fragment
 * container, to typed final fields. Callers either inflate the layout through one of the inflate
 * overloads, which both finish in bind, or hand an inflated root to bind. bind resolves each
 * required child by id in a fixed order and fails on the first one that is absent. The root itself
 * must be a DrawerLayout, since it is both the returned root and the drawerLayout field. Once
 * built, the fields are fixed references into that one tree.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.zalrevan.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton btnContentRequest;

  @NonNull
  public final MaterialButton btnSupport;

  @NonNull
  public final ImageView drawerBrand;

  @NonNull
  public final ImageButton drawerCloseButton;

  /**
   * The same object that getRoot returns, exposed again as a public field.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final RecyclerView drawerRecyclerView;

  @NonNull
  public final ImageButton drawerSearchButton;

  @NonNull
  public final ImageButton drawerSettingsButton;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageButton homeNews;

  @NonNull
  public final ImageButton homeSearch;

  /**
   * An ImageView despite its prefix, so it shows an image rather than text.
   */
  @NonNull
  public final ImageView tvBrand;

  /**
   * Private, so every instance comes from bind after all of its views were found.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialButton btnContentRequest,
      @NonNull MaterialButton btnSupport, @NonNull ImageView drawerBrand,
      @NonNull ImageButton drawerCloseButton, @NonNull DrawerLayout drawerLayout,
      @NonNull LinearLayout drawerPanel, @NonNull RecyclerView drawerRecyclerView,
      @NonNull ImageButton drawerSearchButton, @NonNull ImageButton drawerSettingsButton,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageButton homeNews,
      @NonNull ImageButton homeSearch, @NonNull ImageView tvBrand) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnContentRequest = btnContentRequest;
    this.btnSupport = btnSupport;
    this.drawerBrand = drawerBrand;
    this.drawerCloseButton = drawerCloseButton;
    this.drawerLayout = drawerLayout;
    this.drawerPanel = drawerPanel;
    this.drawerRecyclerView = drawerRecyclerView;
    this.drawerSearchButton = drawerSearchButton;
    this.drawerSettingsButton = drawerSettingsButton;
    this.fragmentContainer = fragmentContainer;
    this.homeNews = homeNews;
    this.homeSearch = homeSearch;
    this.tvBrand = tvBrand;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes get no container to resolve against
    // and the root is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's root rather than parent, and any
    // parent still supplies layout params. Attaching happens by hand only when it is asked for.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The id is set before each lookup, so a break reports the view that was not found. If
    // homeNews were missing, the ten views looked up before it would already have been found, and
    // id would hold R.id.homeNews.
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnContentRequest;
      MaterialButton btnContentRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnContentRequest == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      MaterialButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.drawerBrand;
      ImageView drawerBrand = ViewBindings.findChildViewById(rootView, id);
      if (drawerBrand == null) {
        break missingId;
      }

      id = R.id.drawerCloseButton;
      ImageButton drawerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerCloseButton == null) {
        break missingId;
      }

      // findChildViewById searches only below the given view, so the root cannot be found that
      // way. It is taken by cast instead, which throws ClassCastException if the root is not a
      // DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.drawerRecyclerView;
      RecyclerView drawerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerRecyclerView == null) {
        break missingId;
      }

      id = R.id.drawerSearchButton;
      ImageButton drawerSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerSearchButton == null) {
        break missingId;
      }

      id = R.id.drawerSettingsButton;
      ImageButton drawerSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettingsButton == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.homeNews;
      ImageButton homeNews = ViewBindings.findChildViewById(rootView, id);
      if (homeNews == null) {
        break missingId;
      }

      id = R.id.homeSearch;
      ImageButton homeSearch = ViewBindings.findChildViewById(rootView, id);
      if (homeSearch == null) {
        break missingId;
      }

      id = R.id.tvBrand;
      ImageView tvBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvBrand == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed. The root is cast again here because the
      // same object fills both rootView and drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, bottomNav, btnContentRequest,
          btnSupport, drawerBrand, drawerCloseButton, drawerLayout, drawerPanel, drawerRecyclerView,
          drawerSearchButton, drawerSettingsButton, fragmentContainer, homeNews, homeSearch, tvBrand);
    }
    // getResourceName turns the numeric id into its full name, so the message identifies the view
    // instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, instead of returning a partial binding, keeps every public field non-null for
    // callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
