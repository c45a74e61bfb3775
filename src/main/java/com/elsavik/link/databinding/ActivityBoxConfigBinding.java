/*
 * Wraps the activity_box_config layout, whose root is a ScrollView, and exposes a reset button,
 * two LinearLayout containers and an info text view. bind resolves each view once and never looks
 * it up again, so the fields keep pointing at the views found at bind time even if children are
 * replaced later. A missing id stops bind at the first gap with a NullPointerException that
 * carries the view's resource name.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBoxConfigBinding implements ViewBinding {
  /**
   * The root is a ScrollView rather than a LinearLayout, so getRoot and the cast in bind both use
   * that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnResetConf;

  @NonNull
  public final LinearLayout configContainer;

  @NonNull
  public final LinearLayout tasksContainer;

  @NonNull
  public final TextView tvConfigInfo;

  private ActivityBoxConfigBinding(@NonNull ScrollView rootView, @NonNull Button btnResetConf,
      @NonNull LinearLayout configContainer, @NonNull LinearLayout tasksContainer,
      @NonNull TextView tvConfigInfo) {
    this.rootView = rootView;
    this.btnResetConf = btnResetConf;
    this.configContainer = configContainer;
    this.tasksContainer = tasksContainer;
    this.tvConfigInfo = tvConfigInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBoxConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the result is unattached and the root layout parameters from the XML
    // are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBoxConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_box_config, parent, false);
    // Adding the root here rather than through the inflater keeps the returned value the layout
    // root; a null parent with attachToParent true fails at this call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBoxConfigBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnResetConf;
      Button btnResetConf = ViewBindings.findChildViewById(rootView, id);
      if (btnResetConf == null) {
        break missingId;
      }

      id = R.id.configContainer;
      LinearLayout configContainer = ViewBindings.findChildViewById(rootView, id);
      if (configContainer == null) {
        break missingId;
      }

      id = R.id.tasksContainer;
      LinearLayout tasksContainer = ViewBindings.findChildViewById(rootView, id);
      if (tasksContainer == null) {
        break missingId;
      }

      id = R.id.tvConfigInfo;
      TextView tvConfigInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigInfo == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; rootView must be the ScrollView root or the
      // cast throws.
      return new ActivityBoxConfigBinding((ScrollView) rootView, btnResetConf, configContainer,
          tasksContainer, tvConfigInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
