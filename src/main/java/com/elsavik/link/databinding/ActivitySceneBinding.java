/*
 * Gives the scene screen's layout typed references to eight views under a LinearLayout root,
 * including the app's SceneView and SceneLabelsView. inflate builds the tree from
 * R.layout.activity_scene and passes it to bind. bind looks up each id in a fixed order and builds
 * the binding only if every one is found, throwing with the first missing id's name otherwise.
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
import com.elsavik.link.motion.SceneLabelsView;
import com.elsavik.link.motion.SceneView;

/**
 * Every field is final and non-null, since construction happens only after all lookups succeed.
 */
public final class ActivitySceneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final SceneView scene;

  @NonNull
  public final SceneLabelsView sceneLabels;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvFacts;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvSubtitle;

  /**
   * Private; called from bind with views whose presence has already been checked.
   */
  private ActivitySceneBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ProgressBar progress, @NonNull SceneView scene,
      @NonNull SceneLabelsView sceneLabels, @NonNull TextView tvEmpty, @NonNull TextView tvFacts,
      @NonNull TextView tvHint, @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progress = progress;
    this.scene = scene;
    this.sceneLabels = sceneLabels;
    this.tvEmpty = tvEmpty;
    this.tvFacts = tvFacts;
    this.tvHint = tvHint;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySceneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the layout's own root comes back and is what bind
    // searches; any attaching happens on the next lines.
    View root = inflater.inflate(R.layout.activity_scene, parent, false);
    // parent must be non-null here, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySceneBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // A break jumps past the return to the throw below, with id naming the absent view.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.scene;
      SceneView scene = ViewBindings.findChildViewById(rootView, id);
      if (scene == null) {
        break missingId;
      }

      id = R.id.sceneLabels;
      SceneLabelsView sceneLabels = ViewBindings.findChildViewById(rootView, id);
      if (sceneLabels == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvFacts;
      TextView tvFacts = ViewBindings.findChildViewById(rootView, id);
      if (tvFacts == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // All eight views were found. The layout's root must be a LinearLayout, or this cast throws
      // ClassCastException.
      return new ActivitySceneBinding((LinearLayout) rootView, btnBack, progress, scene,
          sceneLabels, tvEmpty, tvFacts, tvHint, tvSubtitle);
    }
    // Example: if tvFacts is missing, the five earlier lookups succeed, id holds R.id.tvFacts, and
    // the message ends with its package:id/tvFacts style resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
