/*
 * Gives callers typed, non-null references to twenty views of one inflated layout, kept in final
 * fields so each view is looked up only once. Every instance comes from bind: inflate builds the
 * tree from R.layout.activity_register and passes its top view to bind, and a caller already
 * holding such a tree can call bind directly. bind resolves each id in a fixed order and
 * constructs the object only after all twenty lookups succeed, so a built instance never holds a
 * null field. The top view must be a NestedScrollView, because bind casts it to that type.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrevan.app.R;

public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCheckWhatsapp;

  @NonNull
  public final MaterialButton btnOpenWhatsapp;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnResend;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final TextInputLayout codeInputContainer;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPasswordConfirm;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout registerFields;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final LinearLayout verificationFields;

  @NonNull
  public final TextView verificationTitle;

  @NonNull
  public final LinearLayout whatsappPanel;

  /**
   * Private so that only bind can create instances, which means every argument has already passed
   * its null check; it just stores the references and does no lookups of its own.
   */
  private ActivityRegisterBinding(@NonNull NestedScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCheckWhatsapp, @NonNull MaterialButton btnOpenWhatsapp,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton btnResend,
      @NonNull MaterialButton btnVerify, @NonNull TextInputLayout codeInputContainer,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etName, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etPasswordConfirm, @NonNull TextInputEditText etPhone,
      @NonNull ProgressBar progress, @NonNull LinearLayout registerFields,
      @NonNull TextView tvStatus, @NonNull LinearLayout verificationFields,
      @NonNull TextView verificationTitle, @NonNull LinearLayout whatsappPanel) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCheckWhatsapp = btnCheckWhatsapp;
    this.btnOpenWhatsapp = btnOpenWhatsapp;
    this.btnRegister = btnRegister;
    this.btnResend = btnResend;
    this.btnVerify = btnVerify;
    this.codeInputContainer = codeInputContainer;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.etName = etName;
    this.etPassword = etPassword;
    this.etPasswordConfirm = etPasswordConfirm;
    this.etPhone = etPhone;
    this.progress = progress;
    this.registerFields = registerFields;
    this.tvStatus = tvStatus;
    this.verificationFields = verificationFields;
    this.verificationTitle = verificationTitle;
    this.whatsappPanel = whatsappPanel;
  }

  /**
   * Returns the same object that was passed to bind, with no further lookup or check.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the new tree gets no layout parameters from a
   * container and is not added to one.
   */
  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added by hand afterwards; passing
    // true would make inflate return parent instead of the layout's own top view, which would
    // break the cast in bind, while passing parent still lets the inflater build matching layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // With attachToParent true and a null parent, addView is called on null and throws
    // NullPointerException, so callers asking for attachment must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    // Every failed lookup breaks out of this block; the block itself ends in a return, so the code
    // after it runs only on failure.
    missingId: {
      // The lookups run in field order, which decides which id is reported when several are
      // absent: if both etCode and tvStatus are missing, the message names etCode and tvStatus is
      // never looked up.
      id = R.id.btnBack;
      // findChildViewById searches the views below rootView; if the id belongs to a view of
      // another class, the implicit cast on this assignment throws ClassCastException before the
      // null check is reached.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCheckWhatsapp;
      MaterialButton btnCheckWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckWhatsapp == null) {
        break missingId;
      }

      id = R.id.btnOpenWhatsapp;
      MaterialButton btnOpenWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWhatsapp == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnResend;
      MaterialButton btnResend = ViewBindings.findChildViewById(rootView, id);
      if (btnResend == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.codeInputContainer;
      TextInputLayout codeInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeInputContainer == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPasswordConfirm;
      TextInputEditText etPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.registerFields;
      LinearLayout registerFields = ViewBindings.findChildViewById(rootView, id);
      if (registerFields == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.verificationFields;
      LinearLayout verificationFields = ViewBindings.findChildViewById(rootView, id);
      if (verificationFields == null) {
        break missingId;
      }

      id = R.id.verificationTitle;
      TextView verificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (verificationTitle == null) {
        break missingId;
      }

      id = R.id.whatsappPanel;
      LinearLayout whatsappPanel = ViewBindings.findChildViewById(rootView, id);
      if (whatsappPanel == null) {
        break missingId;
      }

      // Reached only when all twenty children were found; the cast assumes the layout's top
      // element is a NestedScrollView and throws ClassCastException otherwise, even though every
      // child exists.
      return new ActivityRegisterBinding((NestedScrollView) rootView, btnBack, btnCheckWhatsapp,
          btnOpenWhatsapp, btnRegister, btnResend, btnVerify, codeInputContainer, etCode, etEmail,
          etName, etPassword, etPasswordConfirm, etPhone, progress, registerFields, tvStatus,
          verificationFields, verificationTitle, whatsappPanel);
    }
    // id still holds the value it had at the failing break, so the message names the first missing
    // view; getResourceName renders it in package:type/entry form rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here instead of returning null keeps bind's NonNull promise and surfaces a layout
    // mismatch at bind time rather than at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
