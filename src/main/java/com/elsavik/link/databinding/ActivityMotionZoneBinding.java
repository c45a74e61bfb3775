/*
 * Gives the motion zone screen's layout fourteen typed view references, with a LinearLayout as
 * root. inflate builds the tree from R.layout.activity_motion_zone, optionally adds it to a
 * parent, and passes it to bind. bind checks the ids one by one in declaration order and builds
 * the binding only when none is missing. Otherwise it throws with the name of the first absent id,
 * so one run reports at most one missing view.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.motion.ZoneEditorView;
import com.google.android.material.button.MaterialButton;

/**
 * Each public field is final and non-null once construction finishes, so callers can use any of
 * them without null checks.
 */
public final class ActivityMotionZoneBinding implements ViewBinding {
  /**
   * Exposed through getRoot; kept private so the root cannot be swapped out.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnLearned;

  @NonNull
  public final MaterialButton btnNewZone;

  @NonNull
  public final ImageButton btnRefreshPhoto;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnUndo;

  /**
   * Typed as the app's ZoneEditorView, so the layout must place that class under this id.
   */
  @NonNull
  public final ZoneEditorView editor;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvBanner;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, passing the views in the same order the fields are declared.
   */
  private ActivityMotionZoneBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnLearned,
      @NonNull MaterialButton btnNewZone, @NonNull ImageButton btnRefreshPhoto,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnUndo,
      @NonNull ZoneEditorView editor, @NonNull ProgressBar progress, @NonNull TextView tvBanner,
      @NonNull TextView tvHint, @NonNull TextView tvStatus, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnLearned = btnLearned;
    this.btnNewZone = btnNewZone;
    this.btnRefreshPhoto = btnRefreshPhoto;
    this.btnSave = btnSave;
    this.btnUndo = btnUndo;
    this.editor = editor;
    this.progress = progress;
    this.tvBanner = tvBanner;
    this.tvHint = tvHint;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMotionZoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMotionZoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here keeps the returned view as the layout's own root even when a parent is given;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_motion_zone, parent, false);
    // Requires a non-null parent when attachToParent is true; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMotionZoneBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // A break from any check lands after this block, where id names the lookup that failed.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnLearned;
      MaterialButton btnLearned = ViewBindings.findChildViewById(rootView, id);
      if (btnLearned == null) {
        break missingId;
      }

      id = R.id.btnNewZone;
      MaterialButton btnNewZone = ViewBindings.findChildViewById(rootView, id);
      if (btnNewZone == null) {
        break missingId;
      }

      id = R.id.btnRefreshPhoto;
      ImageButton btnRefreshPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshPhoto == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      MaterialButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.editor;
      // The generic result is cast to the declared type on assignment, so a view of another class
      // under this id throws ClassCastException here rather than giving null.
      ZoneEditorView editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tvBanner;
      TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvBanner == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached after all fourteen lookups found a view. rootView must be a LinearLayout or
      // this cast fails.
      return new ActivityMotionZoneBinding((LinearLayout) rootView, btnBack, btnClear, btnLearned,
          btnNewZone, btnRefreshPhoto, btnSave, btnUndo, editor, progress, tvBanner, tvHint,
          tvStatus, tvSubtitle, tvTitle);
    }
    // Example: with btnUndo missing, the six lookups before it succeed, id holds R.id.btnUndo, and
    // the message ends with its resource name, in package:id/btnUndo form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
