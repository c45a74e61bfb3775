/*
 * Gives typed access to the views of the fragment_box_settings layout, whose root is a
 * SwipeRefreshLayout that also serves as the swipe field. inflate produces the view tree and
 * passes it to bind. bind resolves forty-three children by id in a fixed order, then hands them
 * with the root to the private constructor. The fields are final public references that callers
 * read directly, and the binding runs no logic of its own. A missing child stops bind at the first
 * gap and throws a NullPointerException carrying that view's resource name, so a binding never
 * holds a partial set.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.box.ui.CronTimelineView;
import com.elsavik.link.box.ui.MotionWindowsView;
import com.elsavik.link.box.ui.ZoneMaskView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentBoxSettingsBinding implements ViewBinding {
  /**
   * This is the same object as the swipe field below, held once as the root and once as a named
   * child.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  /**
   * Twelve MaterialButton fields follow. Each is a required child that bind must find, so none is
   * null once the binding exists.
   */
  @NonNull
  public final MaterialButton btnArm;

  @NonNull
  public final MaterialButton btnCronAdd;

  @NonNull
  public final MaterialButton btnCronApply;

  @NonNull
  public final MaterialButton btnCronReload;

  @NonNull
  public final MaterialButton btnDisarm;

  @NonNull
  public final MaterialButton btnDrawZone;

  @NonNull
  public final MaterialButton btnFullControl;

  @NonNull
  public final MaterialButton btnMotionTools;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialButton btnWindowAdd;

  @NonNull
  public final MaterialButton btnWindowsApply;

  @NonNull
  public final MaterialButton btnZonesApply;

  /**
   * The LinearLayout fields are containers and sections located by id. The binding exposes them
   * but neither adds nor removes any of their children.
   */
  @NonNull
  public final LinearLayout configContainer;

  @NonNull
  public final LinearLayout cronContainer;

  @NonNull
  public final LinearLayout defaultsContainer;

  @NonNull
  public final LinearLayout detectionTuning;

  @NonNull
  public final TextInputEditText inputCommand;

  @NonNull
  public final LinearLayout missionRow;

  @NonNull
  public final LinearLayout sectionCron;

  @NonNull
  public final LinearLayout sectionDefaults;

  @NonNull
  public final LinearLayout sectionDetection;

  /**
   * Found by id only; the binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView suggestions;

  /**
   * Refers to the root view itself rather than a separate child, so swipe and getRoot() return the
   * same reference in every binding.
   */
  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final LinearLayout switchesContainer;

  /**
   * CronTimelineView, MotionWindowsView and ZoneMaskView instances are created by the inflater
   * from the layout. bind only locates them and casts them to these types.
   */
  @NonNull
  public final CronTimelineView timelinePreview;

  @NonNull
  public final LinearLayout triggerContainer;

  /**
   * The sixteen TextView fields are bound by id only; their text and visibility are left to the
   * caller.
   */
  @NonNull
  public final TextView tvChannel;

  @NonNull
  public final TextView tvConfigHint;

  @NonNull
  public final TextView tvCronDraft;

  @NonNull
  public final TextView tvCronExpected;

  @NonNull
  public final TextView tvCronResult;

  @NonNull
  public final TextView tvCronSource;

  @NonNull
  public final TextView tvDetectionDetail;

  @NonNull
  public final TextView tvDetectionState;

  @NonNull
  public final TextView tvJournal;

  @NonNull
  public final TextView tvMission;

  @NonNull
  public final TextView tvMissionSource;

  @NonNull
  public final TextView tvMissionValue;

  @NonNull
  public final TextView tvWindows;

  @NonNull
  public final TextView tvWindowsDraft;

  @NonNull
  public final TextView tvWindowsSource;

  @NonNull
  public final TextView tvZones;

  @NonNull
  public final MotionWindowsView windowsView;

  @NonNull
  public final ZoneMaskView zoneMask;

  /**
   * The constructor is private, so instances come only from bind, which checks every argument for
   * null first. The parameter order must match the call in bind exactly: many parameters share a
   * type, so a swapped pair would still compile but wire the wrong view into a field.
   */
  private FragmentBoxSettingsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnArm, @NonNull MaterialButton btnCronAdd,
      @NonNull MaterialButton btnCronApply, @NonNull MaterialButton btnCronReload,
      @NonNull MaterialButton btnDisarm, @NonNull MaterialButton btnDrawZone,
      @NonNull MaterialButton btnFullControl, @NonNull MaterialButton btnMotionTools,
      @NonNull MaterialButton btnSend, @NonNull MaterialButton btnWindowAdd,
      @NonNull MaterialButton btnWindowsApply, @NonNull MaterialButton btnZonesApply,
      @NonNull LinearLayout configContainer, @NonNull LinearLayout cronContainer,
      @NonNull LinearLayout defaultsContainer, @NonNull LinearLayout detectionTuning,
      @NonNull TextInputEditText inputCommand, @NonNull LinearLayout missionRow,
      @NonNull LinearLayout sectionCron, @NonNull LinearLayout sectionDefaults,
      @NonNull LinearLayout sectionDetection, @NonNull RecyclerView suggestions,
      @NonNull SwipeRefreshLayout swipe, @NonNull LinearLayout switchesContainer,
      @NonNull CronTimelineView timelinePreview, @NonNull LinearLayout triggerContainer,
      @NonNull TextView tvChannel, @NonNull TextView tvConfigHint, @NonNull TextView tvCronDraft,
      @NonNull TextView tvCronExpected, @NonNull TextView tvCronResult,
      @NonNull TextView tvCronSource, @NonNull TextView tvDetectionDetail,
      @NonNull TextView tvDetectionState, @NonNull TextView tvJournal, @NonNull TextView tvMission,
      @NonNull TextView tvMissionSource, @NonNull TextView tvMissionValue, @NonNull TextView tvWindows,
      @NonNull TextView tvWindowsDraft, @NonNull TextView tvWindowsSource, @NonNull TextView tvZones,
      @NonNull MotionWindowsView windowsView, @NonNull ZoneMaskView zoneMask) {
    // Each assignment stores the reference as given. Because the fields are final, the set of
    // views cannot change after construction.
    this.rootView = rootView;
    this.btnArm = btnArm;
    this.btnCronAdd = btnCronAdd;
    this.btnCronApply = btnCronApply;
    this.btnCronReload = btnCronReload;
    this.btnDisarm = btnDisarm;
    this.btnDrawZone = btnDrawZone;
    this.btnFullControl = btnFullControl;
    this.btnMotionTools = btnMotionTools;
    this.btnSend = btnSend;
    this.btnWindowAdd = btnWindowAdd;
    this.btnWindowsApply = btnWindowsApply;
    this.btnZonesApply = btnZonesApply;
    this.configContainer = configContainer;
    this.cronContainer = cronContainer;
    this.defaultsContainer = defaultsContainer;
    this.detectionTuning = detectionTuning;
    this.inputCommand = inputCommand;
    this.missionRow = missionRow;
    this.sectionCron = sectionCron;
    this.sectionDefaults = sectionDefaults;
    this.sectionDetection = sectionDetection;
    this.suggestions = suggestions;
    this.swipe = swipe;
    this.switchesContainer = switchesContainer;
    this.timelinePreview = timelinePreview;
    this.triggerContainer = triggerContainer;
    this.tvChannel = tvChannel;
    this.tvConfigHint = tvConfigHint;
    this.tvCronDraft = tvCronDraft;
    this.tvCronExpected = tvCronExpected;
    this.tvCronResult = tvCronResult;
    this.tvCronSource = tvCronSource;
    this.tvDetectionDetail = tvDetectionDetail;
    this.tvDetectionState = tvDetectionState;
    this.tvJournal = tvJournal;
    this.tvMission = tvMission;
    this.tvMissionSource = tvMissionSource;
    this.tvMissionValue = tvMissionValue;
    this.tvWindows = tvWindows;
    this.tvWindowsDraft = tvWindowsDraft;
    this.tvWindowsSource = tvWindowsSource;
    this.tvZones = tvZones;
    this.windowsView = windowsView;
    this.zoneMask = zoneMask;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    // The covariant return type lets callers use SwipeRefreshLayout methods on the root without a
    // cast.
    return rootView;
  }

  @NonNull
  public static FragmentBoxSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoxSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it supplies layout params for the root. Attachment is left to
    // addView, so bind always receives the inflated SwipeRefreshLayout rather than the parent that
    // inflate would return if it attached.
    View root = inflater.inflate(R.layout.fragment_box_settings, parent, false);
    // With attachToParent true, parent must be non-null for addView to run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any fragment_box_settings tree that is already inflated. The view passed in must be
   * the SwipeRefreshLayout root itself, not a container that holds it, because it is cast directly
   * below.
   */
  @NonNull
  public static FragmentBoxSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, reported below.
    int id;
    // Lookups follow the id names in alphabetical order. Because the first null breaks out, a
    // layout lacking both btnSend and tvZones reports only btnSend, and tvZones is reported only
    // once btnSend is present.
    missingId: {
      id = R.id.btnArm;
      // findChildViewById searches the root's descendants, and its generic result is cast to the
      // declared type. A view with this id but of another class therefore throws
      // ClassCastException here instead of the missing-view exception.
      MaterialButton btnArm = ViewBindings.findChildViewById(rootView, id);
      if (btnArm == null) {
        break missingId;
      }

      id = R.id.btnCronAdd;
      MaterialButton btnCronAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnCronAdd == null) {
        break missingId;
      }

      id = R.id.btnCronApply;
      MaterialButton btnCronApply = ViewBindings.findChildViewById(rootView, id);
      if (btnCronApply == null) {
        break missingId;
      }

      id = R.id.btnCronReload;
      MaterialButton btnCronReload = ViewBindings.findChildViewById(rootView, id);
      if (btnCronReload == null) {
        break missingId;
      }

      id = R.id.btnDisarm;
      MaterialButton btnDisarm = ViewBindings.findChildViewById(rootView, id);
      if (btnDisarm == null) {
        break missingId;
      }

      id = R.id.btnDrawZone;
      MaterialButton btnDrawZone = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawZone == null) {
        break missingId;
      }

      id = R.id.btnFullControl;
      MaterialButton btnFullControl = ViewBindings.findChildViewById(rootView, id);
      if (btnFullControl == null) {
        break missingId;
      }

      id = R.id.btnMotionTools;
      MaterialButton btnMotionTools = ViewBindings.findChildViewById(rootView, id);
      if (btnMotionTools == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnWindowAdd;
      MaterialButton btnWindowAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnWindowAdd == null) {
        break missingId;
      }

      id = R.id.btnWindowsApply;
      MaterialButton btnWindowsApply = ViewBindings.findChildViewById(rootView, id);
      if (btnWindowsApply == null) {
        break missingId;
      }

      id = R.id.btnZonesApply;
      MaterialButton btnZonesApply = ViewBindings.findChildViewById(rootView, id);
      if (btnZonesApply == null) {
        break missingId;
      }

      // The containers are looked up like the buttons. Their own children are not bound, so code
      // that fills them must find or create those views itself.
      id = R.id.configContainer;
      LinearLayout configContainer = ViewBindings.findChildViewById(rootView, id);
      if (configContainer == null) {
        break missingId;
      }

      id = R.id.cronContainer;
      LinearLayout cronContainer = ViewBindings.findChildViewById(rootView, id);
      if (cronContainer == null) {
        break missingId;
      }

      id = R.id.defaultsContainer;
      LinearLayout defaultsContainer = ViewBindings.findChildViewById(rootView, id);
      if (defaultsContainer == null) {
        break missingId;
      }

      id = R.id.detectionTuning;
      LinearLayout detectionTuning = ViewBindings.findChildViewById(rootView, id);
      if (detectionTuning == null) {
        break missingId;
      }

      // The view with this id must be a TextInputEditText, not just any EditText, or the
      // assignment cast fails.
      id = R.id.inputCommand;
      TextInputEditText inputCommand = ViewBindings.findChildViewById(rootView, id);
      if (inputCommand == null) {
        break missingId;
      }

      id = R.id.missionRow;
      LinearLayout missionRow = ViewBindings.findChildViewById(rootView, id);
      if (missionRow == null) {
        break missingId;
      }

      id = R.id.sectionCron;
      LinearLayout sectionCron = ViewBindings.findChildViewById(rootView, id);
      if (sectionCron == null) {
        break missingId;
      }

      id = R.id.sectionDefaults;
      LinearLayout sectionDefaults = ViewBindings.findChildViewById(rootView, id);
      if (sectionDefaults == null) {
        break missingId;
      }

      id = R.id.sectionDetection;
      LinearLayout sectionDetection = ViewBindings.findChildViewById(rootView, id);
      if (sectionDetection == null) {
        break missingId;
      }

      id = R.id.suggestions;
      RecyclerView suggestions = ViewBindings.findChildViewById(rootView, id);
      if (suggestions == null) {
        break missingId;
      }

      // The swipe view is the root, so it is cast instead of looked up and id is not updated. A
      // root of another type fails here with ClassCastException. A failure in any later lookup
      // still reports the right id, because each of those lookups sets id before searching.
      SwipeRefreshLayout swipe = (SwipeRefreshLayout) rootView;

      id = R.id.switchesContainer;
      LinearLayout switchesContainer = ViewBindings.findChildViewById(rootView, id);
      if (switchesContainer == null) {
        break missingId;
      }

      // The custom views are looked up the same way. The layout must declare these classes or
      // subclasses of them for the casts to succeed.
      id = R.id.timelinePreview;
      CronTimelineView timelinePreview = ViewBindings.findChildViewById(rootView, id);
      if (timelinePreview == null) {
        break missingId;
      }

      id = R.id.triggerContainer;
      LinearLayout triggerContainer = ViewBindings.findChildViewById(rootView, id);
      if (triggerContainer == null) {
        break missingId;
      }

      id = R.id.tvChannel;
      TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvChannel == null) {
        break missingId;
      }

      id = R.id.tvConfigHint;
      TextView tvConfigHint = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigHint == null) {
        break missingId;
      }

      id = R.id.tvCronDraft;
      TextView tvCronDraft = ViewBindings.findChildViewById(rootView, id);
      if (tvCronDraft == null) {
        break missingId;
      }

      id = R.id.tvCronExpected;
      TextView tvCronExpected = ViewBindings.findChildViewById(rootView, id);
      if (tvCronExpected == null) {
        break missingId;
      }

      id = R.id.tvCronResult;
      TextView tvCronResult = ViewBindings.findChildViewById(rootView, id);
      if (tvCronResult == null) {
        break missingId;
      }

      id = R.id.tvCronSource;
      TextView tvCronSource = ViewBindings.findChildViewById(rootView, id);
      if (tvCronSource == null) {
        break missingId;
      }

      id = R.id.tvDetectionDetail;
      TextView tvDetectionDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectionDetail == null) {
        break missingId;
      }

      id = R.id.tvDetectionState;
      TextView tvDetectionState = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectionState == null) {
        break missingId;
      }

      id = R.id.tvJournal;
      TextView tvJournal = ViewBindings.findChildViewById(rootView, id);
      if (tvJournal == null) {
        break missingId;
      }

      id = R.id.tvMission;
      TextView tvMission = ViewBindings.findChildViewById(rootView, id);
      if (tvMission == null) {
        break missingId;
      }

      id = R.id.tvMissionSource;
      TextView tvMissionSource = ViewBindings.findChildViewById(rootView, id);
      if (tvMissionSource == null) {
        break missingId;
      }

      id = R.id.tvMissionValue;
      TextView tvMissionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvMissionValue == null) {
        break missingId;
      }

      id = R.id.tvWindows;
      TextView tvWindows = ViewBindings.findChildViewById(rootView, id);
      if (tvWindows == null) {
        break missingId;
      }

      id = R.id.tvWindowsDraft;
      TextView tvWindowsDraft = ViewBindings.findChildViewById(rootView, id);
      if (tvWindowsDraft == null) {
        break missingId;
      }

      id = R.id.tvWindowsSource;
      TextView tvWindowsSource = ViewBindings.findChildViewById(rootView, id);
      if (tvWindowsSource == null) {
        break missingId;
      }

      id = R.id.tvZones;
      TextView tvZones = ViewBindings.findChildViewById(rootView, id);
      if (tvZones == null) {
        break missingId;
      }

      id = R.id.windowsView;
      MotionWindowsView windowsView = ViewBindings.findChildViewById(rootView, id);
      if (windowsView == null) {
        break missingId;
      }

      // This is the last required lookup; reaching the return below means all forty-three children
      // were found.
      id = R.id.zoneMask;
      ZoneMaskView zoneMask = ViewBindings.findChildViewById(rootView, id);
      if (zoneMask == null) {
        break missingId;
      }

      // Arguments are passed by position in the constructor's order. swipe and the cast root are
      // the same object, which fills the two fields that hold it.
      return new FragmentBoxSettingsBinding((SwipeRefreshLayout) rootView, btnArm, btnCronAdd,
          btnCronApply, btnCronReload, btnDisarm, btnDrawZone, btnFullControl, btnMotionTools,
          btnSend, btnWindowAdd, btnWindowsApply, btnZonesApply, configContainer, cronContainer,
          defaultsContainer, detectionTuning, inputCommand, missionRow, sectionCron,
          sectionDefaults, sectionDetection, suggestions, swipe, switchesContainer,
          timelinePreview, triggerContainer, tvChannel, tvConfigHint, tvCronDraft, tvCronExpected,
          tvCronResult, tvCronSource, tvDetectionDetail, tvDetectionState, tvJournal, tvMission,
          tvMissionSource, tvMissionValue, tvWindows, tvWindowsDraft, tvWindowsSource, tvZones,
          windowsView, zoneMask);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry. For example,
    // the name ends in id/zoneMask when only that view is absent, so the exception names the view
    // instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
