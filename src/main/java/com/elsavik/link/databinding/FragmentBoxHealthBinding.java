/*
 * Collects the views of the fragment_box_health layout, including the app's own CronTimelineView,
 * into one object of typed final fields. inflate builds the tree from the layout resource and
 * passes its root to bind. bind casts that root to SwipeRefreshLayout for the swipe field and
 * looks up the other 28 views by id. It constructs the binding only if every lookup returns a
 * view; otherwise it throws with the name of the first missing id. Because all fields are set once
 * in the private constructor, a caller holding a binding can use each of them without null checks.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.box.ui.CronTimelineView;
import com.google.android.material.button.MaterialButton;

/**
 * Instances exist only after bind has found every required view, so no field here is ever null.
 */
public final class FragmentBoxHealthBinding implements ViewBinding {
  /**
   * Same object as swipe, since bind fills both from the view it was given.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  /**
   * Each public field below is filled from the view whose id shares its name, except swipe. A
   * field's declared type must match the view's class in the layout, or the unchecked assignment
   * in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton btnDetails;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final LinearLayout chartsContainer;

  @NonNull
  public final LinearLayout daySelector;

  @NonNull
  public final LinearLayout jobsContainer;

  @NonNull
  public final LinearLayout sectionCron;

  /**
   * Not found by id: the layout root itself fills this field, so swipe and getRoot return the same
   * SwipeRefreshLayout.
   */
  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final LinearLayout technicalDetails;

  @NonNull
  public final LinearLayout tilesContainer;

  /**
   * Assigned from the generic lookup like the others, so the layout must declare this view as
   * CronTimelineView or a subclass of it.
   */
  @NonNull
  public final CronTimelineView timeline;

  @NonNull
  public final LinearLayout trendsContainer;

  @NonNull
  public final TextView tvEnergy;

  @NonNull
  public final TextView tvEnergySub;

  @NonNull
  public final TextView tvExpectedDay;

  @NonNull
  public final TextView tvFreshDaily;

  @NonNull
  public final TextView tvFreshInstant;

  @NonNull
  public final TextView tvHistoryHint;

  @NonNull
  public final TextView tvMissionHint;

  @NonNull
  public final TextView tvMode;

  @NonNull
  public final TextView tvModeHint;

  @NonNull
  public final TextView tvModeSource;

  @NonNull
  public final TextView tvNowLive;

  @NonNull
  public final TextView tvNowStamp;

  @NonNull
  public final TextView tvService;

  @NonNull
  public final TextView tvServiceReasons;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubMode;

  @NonNull
  public final TextView tvTilesNote;

  @NonNull
  public final TextView tvYesterdayHint;

  @NonNull
  public final LinearLayout yesterdayRows;

  /**
   * Private so that bind is the only way to create a binding; it only stores the references it is
   * handed.
   */
  private FragmentBoxHealthBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnDetails, @NonNull MaterialButton btnRefresh,
      @NonNull LinearLayout chartsContainer, @NonNull LinearLayout daySelector,
      @NonNull LinearLayout jobsContainer, @NonNull LinearLayout sectionCron,
      @NonNull SwipeRefreshLayout swipe, @NonNull LinearLayout technicalDetails,
      @NonNull LinearLayout tilesContainer, @NonNull CronTimelineView timeline,
      @NonNull LinearLayout trendsContainer, @NonNull TextView tvEnergy,
      @NonNull TextView tvEnergySub, @NonNull TextView tvExpectedDay,
      @NonNull TextView tvFreshDaily, @NonNull TextView tvFreshInstant,
      @NonNull TextView tvHistoryHint, @NonNull TextView tvMissionHint, @NonNull TextView tvMode,
      @NonNull TextView tvModeHint, @NonNull TextView tvModeSource, @NonNull TextView tvNowLive,
      @NonNull TextView tvNowStamp, @NonNull TextView tvService,
      @NonNull TextView tvServiceReasons, @NonNull TextView tvStatus, @NonNull TextView tvSubMode,
      @NonNull TextView tvTilesNote, @NonNull TextView tvYesterdayHint,
      @NonNull LinearLayout yesterdayRows) {
    this.rootView = rootView;
    this.btnDetails = btnDetails;
    this.btnRefresh = btnRefresh;
    this.chartsContainer = chartsContainer;
    this.daySelector = daySelector;
    this.jobsContainer = jobsContainer;
    this.sectionCron = sectionCron;
    this.swipe = swipe;
    this.technicalDetails = technicalDetails;
    this.tilesContainer = tilesContainer;
    this.timeline = timeline;
    this.trendsContainer = trendsContainer;
    this.tvEnergy = tvEnergy;
    this.tvEnergySub = tvEnergySub;
    this.tvExpectedDay = tvExpectedDay;
    this.tvFreshDaily = tvFreshDaily;
    this.tvFreshInstant = tvFreshInstant;
    this.tvHistoryHint = tvHistoryHint;
    this.tvMissionHint = tvMissionHint;
    this.tvMode = tvMode;
    this.tvModeHint = tvModeHint;
    this.tvModeSource = tvModeSource;
    this.tvNowLive = tvNowLive;
    this.tvNowStamp = tvNowStamp;
    this.tvService = tvService;
    this.tvServiceReasons = tvServiceReasons;
    this.tvStatus = tvStatus;
    this.tvSubMode = tvSubMode;
    this.tvTilesNote = tvTilesNote;
    this.tvYesterdayHint = tvYesterdayHint;
    this.yesterdayRows = yesterdayRows;
  }

  /**
   * Returns the SwipeRefreshLayout passed to bind, the view that stands for this whole layout.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root receives no container layout params and is not attached
   * anywhere.
   */
  @NonNull
  public static FragmentBoxHealthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoxHealthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, so inflate returns the layout root and not parent; a non-null
    // parent still supplies the root's layout params. With attachToParent true, parent must be
    // non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_box_health, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens first, so if bind throws, the root stays added to parent.
    return bind(root);
  }

  /**
   * Accepts any already-inflated root of this layout and checks views in field order, so the first
   * missing one in that order is the one reported.
   */
  @NonNull
  public static FragmentBoxHealthBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then names it in the error.
    int id;
    // id is set before each lookup so that after a break it names the view that failed; falling
    // through to the return means all 28 lookups found a view.
    missingId: {
      id = R.id.btnDetails;
      MaterialButton btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.chartsContainer;
      LinearLayout chartsContainer = ViewBindings.findChildViewById(rootView, id);
      if (chartsContainer == null) {
        break missingId;
      }

      id = R.id.daySelector;
      LinearLayout daySelector = ViewBindings.findChildViewById(rootView, id);
      if (daySelector == null) {
        break missingId;
      }

      id = R.id.jobsContainer;
      LinearLayout jobsContainer = ViewBindings.findChildViewById(rootView, id);
      if (jobsContainer == null) {
        break missingId;
      }

      id = R.id.sectionCron;
      LinearLayout sectionCron = ViewBindings.findChildViewById(rootView, id);
      if (sectionCron == null) {
        break missingId;
      }

      // Taken directly from the root with no id lookup, so there is no null check here. A root of
      // any other type throws ClassCastException at this point, before the later lookups run,
      // instead of the missing-view error.
      SwipeRefreshLayout swipe = (SwipeRefreshLayout) rootView;

      id = R.id.technicalDetails;
      LinearLayout technicalDetails = ViewBindings.findChildViewById(rootView, id);
      if (technicalDetails == null) {
        break missingId;
      }

      id = R.id.tilesContainer;
      LinearLayout tilesContainer = ViewBindings.findChildViewById(rootView, id);
      if (tilesContainer == null) {
        break missingId;
      }

      id = R.id.timeline;
      // The custom view is found the same way as the platform widgets; only the declared type
      // differs.
      CronTimelineView timeline = ViewBindings.findChildViewById(rootView, id);
      if (timeline == null) {
        break missingId;
      }

      id = R.id.trendsContainer;
      LinearLayout trendsContainer = ViewBindings.findChildViewById(rootView, id);
      if (trendsContainer == null) {
        break missingId;
      }

      id = R.id.tvEnergy;
      TextView tvEnergy = ViewBindings.findChildViewById(rootView, id);
      if (tvEnergy == null) {
        break missingId;
      }

      id = R.id.tvEnergySub;
      TextView tvEnergySub = ViewBindings.findChildViewById(rootView, id);
      if (tvEnergySub == null) {
        break missingId;
      }

      id = R.id.tvExpectedDay;
      TextView tvExpectedDay = ViewBindings.findChildViewById(rootView, id);
      if (tvExpectedDay == null) {
        break missingId;
      }

      id = R.id.tvFreshDaily;
      TextView tvFreshDaily = ViewBindings.findChildViewById(rootView, id);
      if (tvFreshDaily == null) {
        break missingId;
      }

      id = R.id.tvFreshInstant;
      TextView tvFreshInstant = ViewBindings.findChildViewById(rootView, id);
      if (tvFreshInstant == null) {
        break missingId;
      }

      id = R.id.tvHistoryHint;
      TextView tvHistoryHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryHint == null) {
        break missingId;
      }

      id = R.id.tvMissionHint;
      TextView tvMissionHint = ViewBindings.findChildViewById(rootView, id);
      if (tvMissionHint == null) {
        break missingId;
      }

      id = R.id.tvMode;
      TextView tvMode = ViewBindings.findChildViewById(rootView, id);
      if (tvMode == null) {
        break missingId;
      }

      id = R.id.tvModeHint;
      TextView tvModeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvModeHint == null) {
        break missingId;
      }

      id = R.id.tvModeSource;
      TextView tvModeSource = ViewBindings.findChildViewById(rootView, id);
      if (tvModeSource == null) {
        break missingId;
      }

      id = R.id.tvNowLive;
      TextView tvNowLive = ViewBindings.findChildViewById(rootView, id);
      if (tvNowLive == null) {
        break missingId;
      }

      id = R.id.tvNowStamp;
      TextView tvNowStamp = ViewBindings.findChildViewById(rootView, id);
      if (tvNowStamp == null) {
        break missingId;
      }

      id = R.id.tvService;
      TextView tvService = ViewBindings.findChildViewById(rootView, id);
      if (tvService == null) {
        break missingId;
      }

      id = R.id.tvServiceReasons;
      TextView tvServiceReasons = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceReasons == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubMode;
      TextView tvSubMode = ViewBindings.findChildViewById(rootView, id);
      if (tvSubMode == null) {
        break missingId;
      }

      id = R.id.tvTilesNote;
      TextView tvTilesNote = ViewBindings.findChildViewById(rootView, id);
      if (tvTilesNote == null) {
        break missingId;
      }

      id = R.id.tvYesterdayHint;
      TextView tvYesterdayHint = ViewBindings.findChildViewById(rootView, id);
      if (tvYesterdayHint == null) {
        break missingId;
      }

      id = R.id.yesterdayRows;
      LinearLayout yesterdayRows = ViewBindings.findChildViewById(rootView, id);
      if (yesterdayRows == null) {
        break missingId;
      }

      // rootView is cast a second time here; it is the same object already held in swipe, so these
      // two arguments are identical.
      return new FragmentBoxHealthBinding((SwipeRefreshLayout) rootView, btnDetails, btnRefresh,
          chartsContainer, daySelector, jobsContainer, sectionCron, swipe, technicalDetails,
          tilesContainer, timeline, trendsContainer, tvEnergy, tvEnergySub, tvExpectedDay,
          tvFreshDaily, tvFreshInstant, tvHistoryHint, tvMissionHint, tvMode, tvModeHint,
          tvModeSource, tvNowLive, tvNowStamp, tvService, tvServiceReasons, tvStatus, tvSubMode,
          tvTilesNote, tvYesterdayHint, yesterdayRows);
    }
    // Reached only through a break. getResourceName returns the package:type/entry form, for
    // example com.elsavik.link:id/timeline when the timeline view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Either the binding is built with every field set, or this exception leaves bind; no partial
    // binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
