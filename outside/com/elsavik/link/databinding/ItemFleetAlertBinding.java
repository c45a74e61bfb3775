/*
 * Wraps the item_fleet_alert layout as typed fields. inflate builds the view tree and passes its
 * root to bind, which finds the alertDetail, alertIcon and alertTitle views under that root by id
 * and stores them with the root. A binding is built only when all three are found; otherwise bind
 * throws with the name of the first missing id, so callers read the fields without null checks.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ItemFleetAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alertDetail;

  @NonNull
  public final ImageView alertIcon;

  @NonNull
  public final TextView alertTitle;

  private ItemFleetAlertBinding(@NonNull LinearLayout rootView, @NonNull TextView alertDetail,
      @NonNull ImageView alertIcon, @NonNull TextView alertTitle) {
    this.rootView = rootView;
    this.alertDetail = alertDetail;
    this.alertIcon = alertIcon;
    this.alertTitle = alertTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFleetAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFleetAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater take layout params from it, while false keeps the view
    // detached so that attaching happens only in the next step and only on request.
    View root = inflater.inflate(R.layout.item_fleet_alert, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFleetAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before it searches, so a break leaves id holding the view that was
    // absent. The checks run in field order, so if alertDetail and alertTitle are both missing,
    // alertDetail is the one reported.
    missingId: {
      id = R.id.alertDetail;
      TextView alertDetail = ViewBindings.findChildViewById(rootView, id);
      if (alertDetail == null) {
        break missingId;
      }

      id = R.id.alertIcon;
      ImageView alertIcon = ViewBindings.findChildViewById(rootView, id);
      if (alertIcon == null) {
        break missingId;
      }

      id = R.id.alertTitle;
      TextView alertTitle = ViewBindings.findChildViewById(rootView, id);
      if (alertTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemFleetAlertBinding((LinearLayout) rootView, alertDetail, alertIcon, alertTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
