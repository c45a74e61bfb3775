/*
 * Turns the item_fleet_box layout into a binding object that holds 27 named child views plus the
 * root. Control runs from either inflate overload, through the layout inflater, into bind. bind
 * searches the tree once per id in a fixed alphabetical order and passes every result into the
 * private constructor. If any id is absent, no binding is created and a NullPointerException names
 * the first missing id, so every public field of a returned instance refers to a view that exists
 * in the tree. Instances keep no other state, and the views they reference belong to the caller's
 * hierarchy.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.button.MaterialButton;

public final class ItemFleetBoxBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts it to LinearLayout, so the layout's
   * top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Container views such as alerts, commandRow, headlineRow, identity, stateChip and vitalsRow are
   * required just like the leaf views inside them, and bind fails if any of them is absent.
   */
  @NonNull
  public final LinearLayout alerts;

  @NonNull
  public final MaterialButton btnBoxControl;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final MaterialButton btnOnSite;

  @NonNull
  public final LinearLayout commandRow;

  @NonNull
  public final ImageView headlineIcon;

  @NonNull
  public final LinearLayout headlineRow;

  @NonNull
  public final LinearLayout identity;

  @NonNull
  public final FrameLayout photoFrame;

  @NonNull
  public final LinearLayout stateChip;

  /**
   * Declared as plain View, so the layout may put any View subclass under this id without making
   * the assignment in bind fail.
   */
  @NonNull
  public final View stateDot;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvBatteryVolts;

  @NonNull
  public final TextView tvCommand;

  @NonNull
  public final TextView tvFirmware;

  @NonNull
  public final TextView tvHeadline;

  @NonNull
  public final TextView tvLastPhoto;

  @NonNull
  public final TextView tvPhotoDate;

  @NonNull
  public final TextView tvProject;

  @NonNull
  public final TextView tvSite;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final TextView tvStateSince;

  @NonNull
  public final TextView tvTNumber;

  @NonNull
  public final TextView tvTelemetry;

  @NonNull
  public final TextView tvVitals;

  @NonNull
  public final LinearLayout vitalsRow;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. The constructor only stores the references it receives.
   */
  private ItemFleetBoxBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout alerts,
      @NonNull MaterialButton btnBoxControl, @NonNull ImageButton btnMore,
      @NonNull MaterialButton btnOnSite, @NonNull LinearLayout commandRow,
      @NonNull ImageView headlineIcon, @NonNull LinearLayout headlineRow,
      @NonNull LinearLayout identity, @NonNull FrameLayout photoFrame,
      @NonNull LinearLayout stateChip, @NonNull View stateDot, @NonNull ImageView thumb,
      @NonNull TextView tvBattery, @NonNull TextView tvBatteryVolts, @NonNull TextView tvCommand,
      @NonNull TextView tvFirmware, @NonNull TextView tvHeadline, @NonNull TextView tvLastPhoto,
      @NonNull TextView tvPhotoDate, @NonNull TextView tvProject, @NonNull TextView tvSite,
      @NonNull TextView tvState, @NonNull TextView tvStateSince, @NonNull TextView tvTNumber,
      @NonNull TextView tvTelemetry, @NonNull TextView tvVitals, @NonNull LinearLayout vitalsRow) {
    this.rootView = rootView;
    this.alerts = alerts;
    this.btnBoxControl = btnBoxControl;
    this.btnMore = btnMore;
    this.btnOnSite = btnOnSite;
    this.commandRow = commandRow;
    this.headlineIcon = headlineIcon;
    this.headlineRow = headlineRow;
    this.identity = identity;
    this.photoFrame = photoFrame;
    this.stateChip = stateChip;
    this.stateDot = stateDot;
    this.thumb = thumb;
    this.tvBattery = tvBattery;
    this.tvBatteryVolts = tvBatteryVolts;
    this.tvCommand = tvCommand;
    this.tvFirmware = tvFirmware;
    this.tvHeadline = tvHeadline;
    this.tvLastPhoto = tvLastPhoto;
    this.tvPhotoDate = tvPhotoDate;
    this.tvProject = tvProject;
    this.tvSite = tvSite;
    this.tvState = tvState;
    this.tvStateSince = tvStateSince;
    this.tvTNumber = tvTNumber;
    this.tvTelemetry = tvTelemetry;
    this.tvVitals = tvVitals;
    this.vitalsRow = vitalsRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind, narrowed to LinearLayout by the covariant
    // return type.
    return rootView;
  }

  @NonNull
  public static ItemFleetBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFleetBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be generated, and false always defers
    // attaching. Attaching here as well as in the next step would add the view twice.
    View root = inflater.inflate(R.layout.item_fleet_box, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, because addView is called without
      // a check.
      parent.addView(root);
    }
    // Binding runs after any attach, so a layout with a missing child throws only after the root
    // has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ItemFleetBoxBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup and read only after a break, where it still holds the
    // id that failed. With 27 checks in order, if tvFirmware (the 16th) and vitalsRow (the 27th)
    // are both missing, the message names tvFirmware and the remaining lookups never run.
    missingId: {
      id = R.id.alerts;
      // The lookup searches the root's descendants, not the root itself. Its generic result is
      // cast to the declared variable type, so a view with this id of a different class throws
      // ClassCastException instead of reaching the break.
      LinearLayout alerts = ViewBindings.findChildViewById(rootView, id);
      if (alerts == null) {
        break missingId;
      }

      id = R.id.btnBoxControl;
      MaterialButton btnBoxControl = ViewBindings.findChildViewById(rootView, id);
      if (btnBoxControl == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnOnSite;
      MaterialButton btnOnSite = ViewBindings.findChildViewById(rootView, id);
      if (btnOnSite == null) {
        break missingId;
      }

      id = R.id.commandRow;
      LinearLayout commandRow = ViewBindings.findChildViewById(rootView, id);
      if (commandRow == null) {
        break missingId;
      }

      id = R.id.headlineIcon;
      ImageView headlineIcon = ViewBindings.findChildViewById(rootView, id);
      if (headlineIcon == null) {
        break missingId;
      }

      id = R.id.headlineRow;
      LinearLayout headlineRow = ViewBindings.findChildViewById(rootView, id);
      if (headlineRow == null) {
        break missingId;
      }

      id = R.id.identity;
      LinearLayout identity = ViewBindings.findChildViewById(rootView, id);
      if (identity == null) {
        break missingId;
      }

      id = R.id.photoFrame;
      FrameLayout photoFrame = ViewBindings.findChildViewById(rootView, id);
      if (photoFrame == null) {
        break missingId;
      }

      id = R.id.stateChip;
      LinearLayout stateChip = ViewBindings.findChildViewById(rootView, id);
      if (stateChip == null) {
        break missingId;
      }

      id = R.id.stateDot;
      View stateDot = ViewBindings.findChildViewById(rootView, id);
      if (stateDot == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.tvBattery;
      TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tvBatteryVolts;
      TextView tvBatteryVolts = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryVolts == null) {
        break missingId;
      }

      id = R.id.tvCommand;
      TextView tvCommand = ViewBindings.findChildViewById(rootView, id);
      if (tvCommand == null) {
        break missingId;
      }

      id = R.id.tvFirmware;
      TextView tvFirmware = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmware == null) {
        break missingId;
      }

      id = R.id.tvHeadline;
      TextView tvHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadline == null) {
        break missingId;
      }

      id = R.id.tvLastPhoto;
      TextView tvLastPhoto = ViewBindings.findChildViewById(rootView, id);
      if (tvLastPhoto == null) {
        break missingId;
      }

      id = R.id.tvPhotoDate;
      TextView tvPhotoDate = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoDate == null) {
        break missingId;
      }

      id = R.id.tvProject;
      TextView tvProject = ViewBindings.findChildViewById(rootView, id);
      if (tvProject == null) {
        break missingId;
      }

      id = R.id.tvSite;
      TextView tvSite = ViewBindings.findChildViewById(rootView, id);
      if (tvSite == null) {
        break missingId;
      }

      id = R.id.tvState;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.tvStateSince;
      TextView tvStateSince = ViewBindings.findChildViewById(rootView, id);
      if (tvStateSince == null) {
        break missingId;
      }

      id = R.id.tvTNumber;
      // tvTNumber is checked before tvTelemetry because the order compares characters by code, and
      // uppercase N sorts before lowercase e.
      TextView tvTNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvTNumber == null) {
        break missingId;
      }

      id = R.id.tvTelemetry;
      TextView tvTelemetry = ViewBindings.findChildViewById(rootView, id);
      if (tvTelemetry == null) {
        break missingId;
      }

      id = R.id.tvVitals;
      TextView tvVitals = ViewBindings.findChildViewById(rootView, id);
      if (tvVitals == null) {
        break missingId;
      }

      id = R.id.vitalsRow;
      LinearLayout vitalsRow = ViewBindings.findChildViewById(rootView, id);
      if (vitalsRow == null) {
        break missingId;
      }

      // Reached only after all 27 lookups succeed. The root cast fails with ClassCastException if
      // the layout's top element is not a LinearLayout.
      return new ItemFleetBoxBinding((LinearLayout) rootView, alerts, btnBoxControl, btnMore,
          btnOnSite, commandRow, headlineIcon, headlineRow, identity, photoFrame, stateChip,
          stateDot, thumb, tvBattery, tvBatteryVolts, tvCommand, tvFirmware, tvHeadline, tvLastPhoto,
          tvPhotoDate, tvProject, tvSite, tvState, tvStateSince, tvTNumber, tvTelemetry, tvVitals,
          vitalsRow);
    }
    // Converts the numeric id into its resource name, in the form package:id/entry (for example
    // ending in id/tvFirmware), so the message identifies the view without a lookup table.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps every field of a returned binding non-null, as the
    // annotations declare.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
