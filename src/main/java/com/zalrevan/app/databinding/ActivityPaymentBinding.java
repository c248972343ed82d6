/*
 * Gives callers typed, non-null references to the nine views of the PIX payment layout, kept in
 * final fields so each view is looked up only once. Every instance comes from bind: inflate builds
 * the tree from R.layout.activity_payment and passes its top view to bind, and a caller already
 * holding such a tree can call bind directly. bind resolves each id in a fixed order and
 * constructs the object only after all nine lookups succeed, so a built instance never holds a
 * null field. The top view must be a ScrollView, because bind casts it to that type.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalrevan.app.R;

public final class ActivityPaymentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnCopyPix;

  @NonNull
  public final MaterialButton btnFinish;

  @NonNull
  public final ImageView imgQr;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvPixCode;

  @NonNull
  public final TextView tvPlan;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private so that only bind can create instances, which means every argument has already passed
   * its null check; it just stores the references and does no lookups of its own.
   */
  private ActivityPaymentBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnCopyPix, @NonNull MaterialButton btnFinish,
      @NonNull ImageView imgQr, @NonNull ProgressBar progress, @NonNull TextView tvAmount,
      @NonNull TextView tvPixCode, @NonNull TextView tvPlan, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCopyPix = btnCopyPix;
    this.btnFinish = btnFinish;
    this.imgQr = imgQr;
    this.progress = progress;
    this.tvAmount = tvAmount;
    this.tvPixCode = tvPixCode;
    this.tvPlan = tvPlan;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the same object that was passed to bind, with no further lookup or check.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the new tree gets no layout parameters from a
   * container and is not added to one.
   */
  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added by hand afterwards, so
    // inflate returns the layout's own top view, which bind casts.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    // With attachToParent true and a null parent, addView is called on null and throws
    // NullPointerException, so callers asking for attachment must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    // Every failed lookup breaks out of this block; the block itself ends in a return, so the code
    // after it runs only on failure.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopyPix;
      MaterialButton btnCopyPix = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyPix == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      MaterialButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.imgQr;
      ImageView imgQr = ViewBindings.findChildViewById(rootView, id);
      if (imgQr == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvPixCode;
      TextView tvPixCode = ViewBindings.findChildViewById(rootView, id);
      if (tvPixCode == null) {
        break missingId;
      }

      id = R.id.tvPlan;
      TextView tvPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all nine children were found; the cast assumes the layout's top element
      // is a ScrollView and throws ClassCastException otherwise.
      return new ActivityPaymentBinding((ScrollView) rootView, btnBack, btnCopyPix, btnFinish,
          imgQr, progress, tvAmount, tvPixCode, tvPlan, tvStatus);
    }
    // id still holds the value it had at the failing break, so the message names the first missing
    // view in package:type/entry form rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
