/*
 * Holds typed references to the views of the more fragment layout: a ScrollView root containing a
 * sign-out button, four row containers, a switch and five text views. inflate builds the tree from
 * R.layout.fragment_more and passes it to bind. bind resolves every child by ID in field order and
 * only then calls the private constructor, so an instance never has a null field. Nothing beyond
 * these references is stored.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

@SuppressWarnings("all")
public final class FragmentMoreBinding implements ViewBinding {
  /**
   * Returned by getRoot, typed as ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSignOut;

  /**
   * Exposed as the whole LinearLayout container, separate from the TextView fields, so the row can
   * be handled as one unit.
   */
  @NonNull
  public final LinearLayout rowBadge;

  @NonNull
  public final LinearLayout rowCron;

  @NonNull
  public final LinearLayout rowLogs;

  @NonNull
  public final LinearLayout rowUpdate;

  @NonNull
  public final SwitchMaterial swDetailedLog;

  @NonNull
  public final TextView tvAccountName;

  @NonNull
  public final TextView tvAccountSub;

  @NonNull
  public final TextView tvBadgeStatus;

  @NonNull
  public final TextView tvCronSub;

  @NonNull
  public final TextView tvUpdateSub;

  /**
   * Only bind calls this, after all eleven child lookups have succeeded.
   */
  private FragmentMoreBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnSignOut,
      @NonNull LinearLayout rowBadge, @NonNull LinearLayout rowCron, @NonNull LinearLayout rowLogs,
      @NonNull LinearLayout rowUpdate, @NonNull SwitchMaterial swDetailedLog,
      @NonNull TextView tvAccountName, @NonNull TextView tvAccountSub,
      @NonNull TextView tvBadgeStatus, @NonNull TextView tvCronSub, @NonNull TextView tvUpdateSub) {
    this.rootView = rootView;
    this.btnSignOut = btnSignOut;
    this.rowBadge = rowBadge;
    this.rowCron = rowCron;
    this.rowLogs = rowLogs;
    this.rowUpdate = rowUpdate;
    this.swDetailedLog = swDetailedLog;
    this.tvAccountName = tvAccountName;
    this.tvAccountSub = tvAccountSub;
    this.tvBadgeStatus = tvBadgeStatus;
    this.tvCronSub = tvCronSub;
    this.tvUpdateSub = tvUpdateSub;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout root itself. The optional
    // attach is done by addView, and a null parent with attachToParent true ends in a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMoreBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // A failed lookup breaks out to the throw with id holding that view's ID. Lookups go in field
    // order, so if rowCron and tvCronSub are both absent, the error names rowCron.
    missingId: {
      id = R.id.btnSignOut;
      MaterialButton btnSignOut = ViewBindings.findChildViewById(rootView, id);
      if (btnSignOut == null) {
        break missingId;
      }

      id = R.id.rowBadge;
      LinearLayout rowBadge = ViewBindings.findChildViewById(rootView, id);
      if (rowBadge == null) {
        break missingId;
      }

      id = R.id.rowCron;
      LinearLayout rowCron = ViewBindings.findChildViewById(rootView, id);
      if (rowCron == null) {
        break missingId;
      }

      id = R.id.rowLogs;
      LinearLayout rowLogs = ViewBindings.findChildViewById(rootView, id);
      if (rowLogs == null) {
        break missingId;
      }

      id = R.id.rowUpdate;
      LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdate == null) {
        break missingId;
      }

      id = R.id.swDetailedLog;
      SwitchMaterial swDetailedLog = ViewBindings.findChildViewById(rootView, id);
      if (swDetailedLog == null) {
        break missingId;
      }

      id = R.id.tvAccountName;
      TextView tvAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountName == null) {
        break missingId;
      }

      id = R.id.tvAccountSub;
      TextView tvAccountSub = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountSub == null) {
        break missingId;
      }

      id = R.id.tvBadgeStatus;
      TextView tvBadgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeStatus == null) {
        break missingId;
      }

      id = R.id.tvCronSub;
      TextView tvCronSub = ViewBindings.findChildViewById(rootView, id);
      if (tvCronSub == null) {
        break missingId;
      }

      id = R.id.tvUpdateSub;
      TextView tvUpdateSub = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateSub == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed; otherwise it throws a
      // ClassCastException.
      return new FragmentMoreBinding((ScrollView) rootView, btnSignOut, rowBadge, rowCron, rowLogs,
          rowUpdate, swDetailedLog, tvAccountName, tvAccountSub, tvBadgeStatus, tvCronSub,
          tvUpdateSub);
    }
    // Converts the ID to its resource name so the message names the view, for example ending in
    // id/rowCron.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
