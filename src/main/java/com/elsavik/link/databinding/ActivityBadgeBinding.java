/*
 * Inflates the activity_badge layout, or wraps one already inflated, and keeps direct references
 * to its five required child views so callers need no further lookups. Both inflate overloads end
 * in bind, which looks up each view by id in a fixed order and either builds the binding or
 * throws, naming the first id it could not find. All fields are final and set once in the private
 * constructor, so a binding always reflects the view tree it was created from.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBadgeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnEnroll;

  @NonNull
  public final Button btnForget;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvNfcWarning;

  @NonNull
  public final TextView tvStatus;

  private ActivityBadgeBinding(@NonNull LinearLayout rootView, @NonNull Button btnEnroll,
      @NonNull Button btnForget, @NonNull TextView tvDetail, @NonNull TextView tvNfcWarning,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnEnroll = btnEnroll;
    this.btnForget = btnForget;
    this.tvDetail = tvDetail;
    this.tvNfcWarning = tvNfcWarning;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout parameters from the XML are not resolved against
    // any container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout root itself, which is
    // what bind needs. Attaching happens separately below, and attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBadgeBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnEnroll;
      Button btnEnroll = ViewBindings.findChildViewById(rootView, id);
      if (btnEnroll == null) {
        break missingId;
      }

      id = R.id.btnForget;
      Button btnForget = ViewBindings.findChildViewById(rootView, id);
      if (btnForget == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvNfcWarning;
      TextView tvNfcWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvNfcWarning == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast assumes rootView is the layout's root LinearLayout; passing a view of any other
      // type throws ClassCastException.
      return new ActivityBadgeBinding((LinearLayout) rootView, btnEnroll, btnForget, tvDetail,
          tvNfcWarning, tvStatus);
    }
    // If btnForget is absent, id still holds R.id.btnForget, so the message names it even though
    // btnEnroll was found; the views after it are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
