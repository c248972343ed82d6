/*
 * Binds the login screen's views to typed final fields, so callers reach each control without
 * looking it up again. Both inflate overloads end in bind, and a caller can also pass an already
 * inflated root to bind directly. bind looks up every required child by id in a fixed order and
 * builds the object only when all of them exist. The first absent view ends the lookup with a
 * NullPointerException that names its id. After that the instance holds plain references and does
 * no further lookup, so it always reflects the tree it was bound to.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrevan.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The root of the bound tree, kept private and returned only through getRoot with the layout's
   * top container type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCreateAccount;

  @NonNull
  public final AppCompatImageButton btnGoogle;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnRecoverPassword;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final Guideline loginGuide;

  @NonNull
  public final LinearLayout loginPanel;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  /**
   * Despite its prefix this is an ImageView, so text methods cannot be called on it.
   */
  @NonNull
  public final ImageView tvAppName;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLoginMode;

  @NonNull
  public final TextView tvPreparation;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found in the tree.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCreateAccount, @NonNull AppCompatImageButton btnGoogle,
      @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnRecoverPassword,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUsername,
      @NonNull Guideline loginGuide, @NonNull LinearLayout loginPanel,
      @NonNull ProgressBar progressLogin, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilUsername, @NonNull ImageView tvAppName, @NonNull TextView tvError,
      @NonNull TextView tvLoginMode, @NonNull TextView tvPreparation) {
    this.rootView = rootView;
    this.btnCreateAccount = btnCreateAccount;
    this.btnGoogle = btnGoogle;
    this.btnLogin = btnLogin;
    this.btnRecoverPassword = btnRecoverPassword;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.loginGuide = loginGuide;
    this.loginPanel = loginPanel;
    this.progressLogin = progressLogin;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.tvAppName = tvAppName;
    this.tvError = tvError;
    this.tvLoginMode = tvLoginMode;
    this.tvPreparation = tvPreparation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // own layout attributes are not applied and the root is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that inflate returns the layout's own root rather than parent, which is what
    // bind needs. A given parent is still used to create matching layout params, and attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each check stores its id before the lookup, so a break leaves id naming the view that
    // failed. For example, if btnLogin is absent, id holds R.id.btnLogin, and only
    // btnCreateAccount and btnGoogle have been found by then.
    missingId: {
      id = R.id.btnCreateAccount;
      MaterialButton btnCreateAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateAccount == null) {
        break missingId;
      }

      id = R.id.btnGoogle;
      AppCompatImageButton btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRecoverPassword;
      MaterialButton btnRecoverPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoverPassword == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.loginGuide;
      Guideline loginGuide = ViewBindings.findChildViewById(rootView, id);
      if (loginGuide == null) {
        break missingId;
      }

      id = R.id.loginPanel;
      LinearLayout loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }

      id = R.id.progressLogin;
      ProgressBar progressLogin = ViewBindings.findChildViewById(rootView, id);
      if (progressLogin == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      ImageView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvLoginMode;
      TextView tvLoginMode = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginMode == null) {
        break missingId;
      }

      id = R.id.tvPreparation;
      TextView tvPreparation = ViewBindings.findChildViewById(rootView, id);
      if (tvPreparation == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast assumes the layout's top element
      // is a ConstraintLayout and throws ClassCastException if it is not.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnCreateAccount, btnGoogle,
          btnLogin, btnRecoverPassword, etPassword, etUsername, loginGuide, loginPanel,
          progressLogin, tilPassword, tilUsername, tvAppName, tvError, tvLoginMode, tvPreparation);
    }
    // getResourceName turns the numeric id into its full package, type and entry name, so the
    // message names the view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends bind with an exception rather than a partly filled binding, so every
    // public field is non-null once bind returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
