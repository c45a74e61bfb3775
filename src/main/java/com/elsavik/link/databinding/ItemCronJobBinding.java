/*
 * Holds typed references for each row of R.layout.item_cron_job: a delete button, a plain View
 * named jobColor, an enable switch and three text views inside a LinearLayout root. inflate builds
 * the row and passes it to bind, which resolves each child by ID, so an instance never holds a
 * null field. The class keeps no state beyond these references.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

@SuppressWarnings("all")
public final class ItemCronJobBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  /**
   * Held as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View jobColor;

  @NonNull
  public final SwitchMaterial swEnabled;

  @NonNull
  public final TextView tvCommand;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvSchedule;

  /**
   * Private, so instances come only from bind once all six lookups have succeeded.
   */
  private ItemCronJobBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDelete,
      @NonNull View jobColor, @NonNull SwitchMaterial swEnabled, @NonNull TextView tvCommand,
      @NonNull TextView tvMeta, @NonNull TextView tvSchedule) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.jobColor = jobColor;
    this.swEnabled = swEnabled;
    this.tvCommand = tvCommand;
    this.tvMeta = tvMeta;
    this.tvSchedule = tvSchedule;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCronJobBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout parameters by a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCronJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_cron_job, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCronJobBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Each missing child breaks out here with id still set to that child's ID. If btnDelete and
    // tvMeta are both absent, the error names btnDelete because it is checked first.
    missingId: {
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.jobColor;
      View jobColor = ViewBindings.findChildViewById(rootView, id);
      if (jobColor == null) {
        break missingId;
      }

      id = R.id.swEnabled;
      SwitchMaterial swEnabled = ViewBindings.findChildViewById(rootView, id);
      if (swEnabled == null) {
        break missingId;
      }

      id = R.id.tvCommand;
      TextView tvCommand = ViewBindings.findChildViewById(rootView, id);
      if (tvCommand == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvSchedule;
      TextView tvSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedule == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root of the layout is not a LinearLayout.
      return new ItemCronJobBinding((LinearLayout) rootView, btnDelete, jobColor, swEnabled,
          tvCommand, tvMeta, tvSchedule);
    }
    // The resource name, not the raw integer, goes into the message so the missing view can be
    // identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
