/*
 * Gives typed access to the views of the sheet_capture layout: a ScrollView root holding three
 * LinearLayout groups, three text inputs, ten sp fields, five TextInputLayout wrappers and two
 * text views. Both inflate overloads inflate the layout and hand the root to bind. bind looks up
 * each required view by id in a fixed order and builds an instance only when all are found;
 * otherwise it throws with the first absent id. Every field is final and set once by the private
 * constructor, so a binding keeps pointing at the same views for its whole life.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Final with a private constructor, so the only way to get an instance is bind, called directly or
 * through inflate.
 */
@SuppressWarnings("all")
public final class SheetCaptureBinding implements ViewBinding {
  /**
   * The root stays private and is reached through getRoot, which returns it as a ScrollView rather
   * than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout groupBurst;

  @NonNull
  public final LinearLayout groupManual;

  @NonNull
  public final LinearLayout groupVideo;

  @NonNull
  public final TextInputEditText inputCount;

  @NonNull
  public final TextInputEditText inputDuration;

  @NonNull
  public final TextInputEditText inputFramerate;

  /**
   * Declared as AutoCompleteTextView, so the view under each sp id must be that class or a
   * subclass; otherwise bind fails with ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final AutoCompleteTextView spCamera;

  @NonNull
  public final AutoCompleteTextView spCodec;

  @NonNull
  public final AutoCompleteTextView spEv;

  @NonNull
  public final AutoCompleteTextView spExpo;

  @NonNull
  public final AutoCompleteTextView spInterval;

  @NonNull
  public final AutoCompleteTextView spIso;

  @NonNull
  public final AutoCompleteTextView spPost;

  @NonNull
  public final AutoCompleteTextView spShutter;

  @NonNull
  public final AutoCompleteTextView spSize;

  @NonNull
  public final AutoCompleteTextView spWb;

  /**
   * TextInputLayout wrappers are bound for only five of the ten sp fields (Ev, Interval, Iso, Post
   * and Shutter); the rest have no wrapper field here.
   */
  @NonNull
  public final TextInputLayout tilEv;

  @NonNull
  public final TextInputLayout tilInterval;

  @NonNull
  public final TextInputLayout tilIso;

  @NonNull
  public final TextInputLayout tilPost;

  @NonNull
  public final TextInputLayout tilShutter;

  @NonNull
  public final TextView tvErrors;

  @NonNull
  public final TextView tvPreview;

  /**
   * Only bind calls this, after every lookup has returned a non-null view, so the constructor just
   * stores references and checks nothing.
   */
  private SheetCaptureBinding(@NonNull ScrollView rootView, @NonNull LinearLayout groupBurst,
      @NonNull LinearLayout groupManual, @NonNull LinearLayout groupVideo,
      @NonNull TextInputEditText inputCount, @NonNull TextInputEditText inputDuration,
      @NonNull TextInputEditText inputFramerate, @NonNull AutoCompleteTextView spCamera,
      @NonNull AutoCompleteTextView spCodec, @NonNull AutoCompleteTextView spEv,
      @NonNull AutoCompleteTextView spExpo, @NonNull AutoCompleteTextView spInterval,
      @NonNull AutoCompleteTextView spIso, @NonNull AutoCompleteTextView spPost,
      @NonNull AutoCompleteTextView spShutter, @NonNull AutoCompleteTextView spSize,
      @NonNull AutoCompleteTextView spWb, @NonNull TextInputLayout tilEv,
      @NonNull TextInputLayout tilInterval, @NonNull TextInputLayout tilIso,
      @NonNull TextInputLayout tilPost, @NonNull TextInputLayout tilShutter,
      @NonNull TextView tvErrors, @NonNull TextView tvPreview) {
    this.rootView = rootView;
    this.groupBurst = groupBurst;
    this.groupManual = groupManual;
    this.groupVideo = groupVideo;
    this.inputCount = inputCount;
    this.inputDuration = inputDuration;
    this.inputFramerate = inputFramerate;
    this.spCamera = spCamera;
    this.spCodec = spCodec;
    this.spEv = spEv;
    this.spExpo = spExpo;
    this.spInterval = spInterval;
    this.spIso = spIso;
    this.spPost = spPost;
    this.spShutter = spShutter;
    this.spSize = spSize;
    this.spWb = spWb;
    this.tilEv = tilEv;
    this.tilInterval = tilInterval;
    this.tilIso = tilIso;
    this.tilPost = tilPost;
    this.tilShutter = tilShutter;
    this.tvErrors = tvErrors;
    this.tvPreview = tvPreview;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the layout params written on the root are not applied to any
    // container; use the three-argument overload when the view will be placed inside one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach false lets the inflater build the root's layout params from
    // parent while still returning the root itself, which bind needs; when attaching, the view is
    // added by hand below.
    View root = inflater.inflate(R.layout.sheet_capture, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since parent is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCaptureBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are absent the message names the
      // earliest: with both spIso and tvErrors gone, the block exits at spIso and tvErrors is
      // never searched.
      id = R.id.groupBurst;
      // findChildViewById returns a generic type, so the cast to LinearLayout happens at this
      // assignment; a view of another class under this id throws ClassCastException here, not the
      // missing-view exception.
      LinearLayout groupBurst = ViewBindings.findChildViewById(rootView, id);
      if (groupBurst == null) {
        break missingId;
      }

      id = R.id.groupManual;
      LinearLayout groupManual = ViewBindings.findChildViewById(rootView, id);
      if (groupManual == null) {
        break missingId;
      }

      id = R.id.groupVideo;
      LinearLayout groupVideo = ViewBindings.findChildViewById(rootView, id);
      if (groupVideo == null) {
        break missingId;
      }

      id = R.id.inputCount;
      TextInputEditText inputCount = ViewBindings.findChildViewById(rootView, id);
      if (inputCount == null) {
        break missingId;
      }

      id = R.id.inputDuration;
      TextInputEditText inputDuration = ViewBindings.findChildViewById(rootView, id);
      if (inputDuration == null) {
        break missingId;
      }

      id = R.id.inputFramerate;
      TextInputEditText inputFramerate = ViewBindings.findChildViewById(rootView, id);
      if (inputFramerate == null) {
        break missingId;
      }

      id = R.id.spCamera;
      AutoCompleteTextView spCamera = ViewBindings.findChildViewById(rootView, id);
      if (spCamera == null) {
        break missingId;
      }

      id = R.id.spCodec;
      AutoCompleteTextView spCodec = ViewBindings.findChildViewById(rootView, id);
      if (spCodec == null) {
        break missingId;
      }

      id = R.id.spEv;
      AutoCompleteTextView spEv = ViewBindings.findChildViewById(rootView, id);
      if (spEv == null) {
        break missingId;
      }

      id = R.id.spExpo;
      AutoCompleteTextView spExpo = ViewBindings.findChildViewById(rootView, id);
      if (spExpo == null) {
        break missingId;
      }

      id = R.id.spInterval;
      AutoCompleteTextView spInterval = ViewBindings.findChildViewById(rootView, id);
      if (spInterval == null) {
        break missingId;
      }

      id = R.id.spIso;
      AutoCompleteTextView spIso = ViewBindings.findChildViewById(rootView, id);
      if (spIso == null) {
        break missingId;
      }

      id = R.id.spPost;
      AutoCompleteTextView spPost = ViewBindings.findChildViewById(rootView, id);
      if (spPost == null) {
        break missingId;
      }

      id = R.id.spShutter;
      AutoCompleteTextView spShutter = ViewBindings.findChildViewById(rootView, id);
      if (spShutter == null) {
        break missingId;
      }

      id = R.id.spSize;
      AutoCompleteTextView spSize = ViewBindings.findChildViewById(rootView, id);
      if (spSize == null) {
        break missingId;
      }

      id = R.id.spWb;
      AutoCompleteTextView spWb = ViewBindings.findChildViewById(rootView, id);
      if (spWb == null) {
        break missingId;
      }

      id = R.id.tilEv;
      TextInputLayout tilEv = ViewBindings.findChildViewById(rootView, id);
      if (tilEv == null) {
        break missingId;
      }

      id = R.id.tilInterval;
      TextInputLayout tilInterval = ViewBindings.findChildViewById(rootView, id);
      if (tilInterval == null) {
        break missingId;
      }

      id = R.id.tilIso;
      TextInputLayout tilIso = ViewBindings.findChildViewById(rootView, id);
      if (tilIso == null) {
        break missingId;
      }

      id = R.id.tilPost;
      TextInputLayout tilPost = ViewBindings.findChildViewById(rootView, id);
      if (tilPost == null) {
        break missingId;
      }

      id = R.id.tilShutter;
      TextInputLayout tilShutter = ViewBindings.findChildViewById(rootView, id);
      if (tilShutter == null) {
        break missingId;
      }

      id = R.id.tvErrors;
      TextView tvErrors = ViewBindings.findChildViewById(rootView, id);
      if (tvErrors == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups succeeded; the root itself is cast without a
      // check, so a layout whose root is not a ScrollView fails here with ClassCastException.
      return new SheetCaptureBinding((ScrollView) rootView, groupBurst, groupManual, groupVideo,
          inputCount, inputDuration, inputFramerate, spCamera, spCodec, spEv, spExpo, spInterval,
          spIso, spPost, spShutter, spSize, spWb, tilEv, tilInterval, tilIso, tilPost, tilShutter,
          tvErrors, tvPreview);
    }
    // id still holds the lookup that failed, so the message names that view in full resource form,
    // e.g. "com.elsavik.link:id/spIso".
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns a partial binding: any missing view ends here, and callers see a
    // NullPointerException rather than a null result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
