/*
 * Binds the activity_box_detail layout: fourteen child views under a LinearLayout root, among them
 * three ImageButtons, five TextViews, three LinearLayouts, a ScrollView, a ProgressBar and a
 * FrameLayout. Each inflate overload ends in bind, which resolves the ids in the same alphabetical
 * order as the fields and either returns a binding with every field set or throws, naming the
 * first absent view. Lookups search below the root, so views nested at any depth are found.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBoxDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * btnLive is typed as a TextView, not a Button, so callers get only TextView methods; the layout
   * element with this id must be a TextView or a subclass.
   */
  @NonNull
  public final TextView btnLive;

  @NonNull
  public final ImageButton btnPhotos;

  @NonNull
  public final TextView btnRefreshDismiss;

  @NonNull
  public final ImageButton btnRemote;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final LinearLayout hub;

  @NonNull
  public final ScrollView hubHost;

  @NonNull
  public final LinearLayout refreshBanner;

  @NonNull
  public final ProgressBar refreshSpinner;

  @NonNull
  public final FrameLayout tabHost;

  @NonNull
  public final TextView tvRefresh;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes all fourteen views by position. Argument order must match the field list, and because
   * several arguments share a type, swapping two of them would still compile but bind the wrong
   * views.
   */
  private ActivityBoxDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnLive, @NonNull ImageButton btnPhotos,
      @NonNull TextView btnRefreshDismiss, @NonNull ImageButton btnRemote,
      @NonNull LinearLayout headerRow, @NonNull LinearLayout hub, @NonNull ScrollView hubHost,
      @NonNull LinearLayout refreshBanner, @NonNull ProgressBar refreshSpinner,
      @NonNull FrameLayout tabHost, @NonNull TextView tvRefresh, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLive = btnLive;
    this.btnPhotos = btnPhotos;
    this.btnRefreshDismiss = btnRefreshDismiss;
    this.btnRemote = btnRemote;
    this.headerRow = headerRow;
    this.hub = hub;
    this.hubHost = hubHost;
    this.refreshBanner = refreshBanner;
    this.refreshSpinner = refreshSpinner;
    this.tabHost = tabHost;
    this.tvRefresh = tvRefresh;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBoxDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent and leaves it detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBoxDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater hands back this layout's root. parent only supplies
    // layout parameters, and when attachToParent is true it receives the root afterwards, so it
    // must then be non-null.
    View root = inflater.inflate(R.layout.activity_box_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBoxDetailBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    // Checks run from btnBack to tvTitle; with btnLive and tvTitle both missing, the first break
    // leaves id at btnLive, and tvTitle is never looked up.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLive;
      TextView btnLive = ViewBindings.findChildViewById(rootView, id);
      if (btnLive == null) {
        break missingId;
      }

      id = R.id.btnPhotos;
      ImageButton btnPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotos == null) {
        break missingId;
      }

      id = R.id.btnRefreshDismiss;
      TextView btnRefreshDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDismiss == null) {
        break missingId;
      }

      id = R.id.btnRemote;
      ImageButton btnRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnRemote == null) {
        break missingId;
      }

      id = R.id.headerRow;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      // hub and hubHost are looked up independently by id, so the binding does not require one to
      // contain the other.
      id = R.id.hub;
      LinearLayout hub = ViewBindings.findChildViewById(rootView, id);
      if (hub == null) {
        break missingId;
      }

      id = R.id.hubHost;
      ScrollView hubHost = ViewBindings.findChildViewById(rootView, id);
      if (hubHost == null) {
        break missingId;
      }

      id = R.id.refreshBanner;
      LinearLayout refreshBanner = ViewBindings.findChildViewById(rootView, id);
      if (refreshBanner == null) {
        break missingId;
      }

      id = R.id.refreshSpinner;
      ProgressBar refreshSpinner = ViewBindings.findChildViewById(rootView, id);
      if (refreshSpinner == null) {
        break missingId;
      }

      id = R.id.tabHost;
      FrameLayout tabHost = ViewBindings.findChildViewById(rootView, id);
      if (tabHost == null) {
        break missingId;
      }

      id = R.id.tvRefresh;
      TextView tvRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tvRefresh == null) {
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

      // Reached only after all fourteen lookups returned views; the cast requires rootView to be
      // the layout's LinearLayout root.
      return new ActivityBoxDetailBinding((LinearLayout) rootView, btnBack, btnLive, btnPhotos,
          btnRefreshDismiss, btnRemote, headerRow, hub, hubHost, refreshBanner, refreshSpinner,
          tabHost, tvRefresh, tvSubtitle, tvTitle);
    }
    // getResourceName resolves the id through the root's resources, producing a package-qualified
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
