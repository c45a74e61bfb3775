/*
 * Gives typed access to the view_read_status layout: a LinearLayout root, exposed again as
 * statusRow, with a linear progress indicator, a circular one and a status text. bind finds the
 * three children by id in declaration order, takes statusRow by casting the root, and throws
 * naming the first child missing; both inflate overloads end in bind.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

@SuppressWarnings("all")
public final class ViewReadStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator statusBar;

  /**
   * The same LinearLayout as rootView, so statusRow and getRoot() return one object.
   */
  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final CircularProgressIndicator statusSpinner;

  @NonNull
  public final TextView tvStatus;

  private ViewReadStatusBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator statusBar, @NonNull LinearLayout statusRow,
      @NonNull CircularProgressIndicator statusSpinner, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.statusRow = statusRow;
    this.statusSpinner = statusSpinner;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReadStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReadStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is given with attach false so the root gets layout params from parent, while inflate
    // still returns the root for bind.
    View root = inflater.inflate(R.layout.view_read_status, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReadStatusBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.statusBar;
      LinearProgressIndicator statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      // No lookup here, so id still holds statusBar; only the cast can fail, with
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout statusRow = (LinearLayout) rootView;

      id = R.id.statusSpinner;
      CircularProgressIndicator statusSpinner = ViewBindings.findChildViewById(rootView, id);
      if (statusSpinner == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ViewReadStatusBinding((LinearLayout) rootView, statusBar, statusRow, statusSpinner,
          tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If statusSpinner and tvStatus are both absent, the block exits at statusSpinner, so the
    // message names only that id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
