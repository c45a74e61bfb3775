/*
 * Gives the photo viewer's layout typed references to eighteen views under a FrameLayout root. The
 * views include buttons, text views, frame containers and the app's ZoomPhotoView, SceneView and
 * SceneLabelsView. inflate creates the tree from R.layout.activity_photo_view and passes it to
 * bind, and bind may also be called on an existing tree. bind resolves each id in turn and gives
 * up at the first one not found, throwing with that id's resource name. Only when all eighteen are
 * present does it build the binding, so no field of a returned object is null.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.fleet.ui.ZoomPhotoView;
import com.elsavik.link.motion.SceneLabelsView;
import com.elsavik.link.motion.SceneView;
import com.google.android.material.button.MaterialButton;

/**
 * Holds final references only; the layout's view tree, not this object, owns the views themselves.
 */
public final class ActivityPhotoViewBinding implements ViewBinding {
  /**
   * Reached through getRoot, which returns it with its FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btn3d;

  /**
   * Declared as a TextView, not a MaterialButton, so only TextView methods are available on it
   * without a cast.
   */
  @NonNull
  public final TextView btnAllPhotos;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnDay;

  @NonNull
  public final MaterialButton btnMore;

  @NonNull
  public final MaterialButton btnObjects;

  @NonNull
  public final MaterialButton btnPixels;

  @NonNull
  public final MaterialButton btnProof;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnZones;

  @NonNull
  public final TextView caption;

  @NonNull
  public final TextView cause;

  /**
   * A FrameLayout inside the root FrameLayout; like sceneHost, it is looked up by id and not taken
   * as the root.
   */
  @NonNull
  public final FrameLayout controls;

  @NonNull
  public final TextView counter;

  @NonNull
  public final ZoomPhotoView photo;

  @NonNull
  public final SceneView scene;

  @NonNull
  public final FrameLayout sceneHost;

  @NonNull
  public final SceneLabelsView sceneLabels;

  /**
   * Private; bind is the only caller and supplies every view after confirming none is null.
   */
  private ActivityPhotoViewBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btn3d,
      @NonNull TextView btnAllPhotos, @NonNull MaterialButton btnClose,
      @NonNull MaterialButton btnDay, @NonNull MaterialButton btnMore,
      @NonNull MaterialButton btnObjects, @NonNull MaterialButton btnPixels,
      @NonNull MaterialButton btnProof, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnZones, @NonNull TextView caption, @NonNull TextView cause,
      @NonNull FrameLayout controls, @NonNull TextView counter, @NonNull ZoomPhotoView photo,
      @NonNull SceneView scene, @NonNull FrameLayout sceneHost,
      @NonNull SceneLabelsView sceneLabels) {
    this.rootView = rootView;
    this.btn3d = btn3d;
    this.btnAllPhotos = btnAllPhotos;
    this.btnClose = btnClose;
    this.btnDay = btnDay;
    this.btnMore = btnMore;
    this.btnObjects = btnObjects;
    this.btnPixels = btnPixels;
    this.btnProof = btnProof;
    this.btnSave = btnSave;
    this.btnZones = btnZones;
    this.caption = caption;
    this.cause = cause;
    this.controls = controls;
    this.counter = counter;
    this.photo = photo;
    this.scene = scene;
    this.sceneHost = sceneHost;
    this.sceneLabels = sceneLabels;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the return value is the layout's root; with true it would be
    // parent, and bind would look for the ids under parent.
    View root = inflater.inflate(R.layout.activity_photo_view, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoViewBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Labeled block: a break leaves it before the return and reaches the throw, with id still
    // holding the failed lookup.
    missingId: {
      id = R.id.btn3d;
      // Looks only below rootView; a null result means the id does not occur in this tree.
      MaterialButton btn3d = ViewBindings.findChildViewById(rootView, id);
      if (btn3d == null) {
        break missingId;
      }

      id = R.id.btnAllPhotos;
      TextView btnAllPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnAllPhotos == null) {
        break missingId;
      }

      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDay;
      MaterialButton btnDay = ViewBindings.findChildViewById(rootView, id);
      if (btnDay == null) {
        break missingId;
      }

      id = R.id.btnMore;
      MaterialButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnObjects;
      MaterialButton btnObjects = ViewBindings.findChildViewById(rootView, id);
      if (btnObjects == null) {
        break missingId;
      }

      id = R.id.btnPixels;
      MaterialButton btnPixels = ViewBindings.findChildViewById(rootView, id);
      if (btnPixels == null) {
        break missingId;
      }

      id = R.id.btnProof;
      MaterialButton btnProof = ViewBindings.findChildViewById(rootView, id);
      if (btnProof == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnZones;
      MaterialButton btnZones = ViewBindings.findChildViewById(rootView, id);
      if (btnZones == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.cause;
      TextView cause = ViewBindings.findChildViewById(rootView, id);
      if (cause == null) {
        break missingId;
      }

      id = R.id.controls;
      FrameLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.counter;
      TextView counter = ViewBindings.findChildViewById(rootView, id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.photo;
      // ZoomPhotoView, SceneView and SceneLabelsView are app classes, so the layout must declare
      // these exact types under these ids or the assignment cast throws ClassCastException.
      ZoomPhotoView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.scene;
      SceneView scene = ViewBindings.findChildViewById(rootView, id);
      if (scene == null) {
        break missingId;
      }

      id = R.id.sceneHost;
      FrameLayout sceneHost = ViewBindings.findChildViewById(rootView, id);
      if (sceneHost == null) {
        break missingId;
      }

      id = R.id.sceneLabels;
      SceneLabelsView sceneLabels = ViewBindings.findChildViewById(rootView, id);
      if (sceneLabels == null) {
        break missingId;
      }

      // Only reached once all eighteen lookups have returned views. The cast requires the layout's
      // root to be a FrameLayout.
      return new ActivityPhotoViewBinding((FrameLayout) rootView, btn3d, btnAllPhotos, btnClose,
          btnDay, btnMore, btnObjects, btnPixels, btnProof, btnSave, btnZones, caption, cause,
          controls, counter, photo, scene, sceneHost, sceneLabels);
    }
    // Example: if caption is missing, the ten lookups before it pass, id holds R.id.caption, and
    // the thrown message ends with that id's package:id/caption style name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
