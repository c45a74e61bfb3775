/*
 * Gives typed access to the views of the view_box_card layout. Its FrameLayout root is also
 * exposed as cardRoot, and it holds buttons, a scrolling body, a ZoomPhotoView, a chip group, a
 * progress bar, a scrim view and five text views besides the TextView-typed btnLive. The inflate
 * overloads inflate the layout and pass the root to bind, which finds each child by id in
 * declaration order and throws on the first one absent. cardRoot is not looked up at all; bind
 * takes it by casting the root, so it can never be the missing view.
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
import com.elsavik.link.fleet.ui.ZoomPhotoView;
import com.google.android.material.chip.ChipGroup;

@SuppressWarnings("all")
public final class ViewBoxCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  /**
   * btnLive is typed as TextView, unlike the other three buttons, so only TextView methods are
   * available through this field without a cast.
   */
  @NonNull
  public final TextView btnLive;

  @NonNull
  public final ImageButton btnRemote;

  @NonNull
  public final ImageButton btnStar;

  @NonNull
  public final ScrollView cardBody;

  /**
   * Refers to the same object as rootView, so getRoot() and cardRoot are interchangeable.
   */
  @NonNull
  public final FrameLayout cardRoot;

  @NonNull
  public final LinearLayout entries;

  @NonNull
  public final ZoomPhotoView photo;

  @NonNull
  public final ChipGroup photoChips;

  @NonNull
  public final ProgressBar rangeProgress;

  /**
   * Typed as plain View, so any view class is accepted under the scrim id and no
   * ClassCastException can come from this lookup.
   */
  @NonNull
  public final View scrim;

  @NonNull
  public final TextView tvCaption;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private ViewBoxCardBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnClose,
      @NonNull TextView btnLive, @NonNull ImageButton btnRemote, @NonNull ImageButton btnStar,
      @NonNull ScrollView cardBody, @NonNull FrameLayout cardRoot, @NonNull LinearLayout entries,
      @NonNull ZoomPhotoView photo, @NonNull ChipGroup photoChips,
      @NonNull ProgressBar rangeProgress, @NonNull View scrim, @NonNull TextView tvCaption,
      @NonNull TextView tvCounter, @NonNull TextView tvState, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnLive = btnLive;
    this.btnRemote = btnRemote;
    this.btnStar = btnStar;
    this.cardBody = cardBody;
    this.cardRoot = cardRoot;
    this.entries = entries;
    this.photo = photo;
    this.photoChips = photoChips;
    this.rangeProgress = rangeProgress;
    this.scrim = scrim;
    this.tvCaption = tvCaption;
    this.tvCounter = tvCounter;
    this.tvState = tvState;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBoxCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBoxCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params from parent, while inflate
    // still returns the root rather than parent, which bind requires.
    View root = inflater.inflate(R.layout.view_box_card, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBoxCardBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Order decides the message: if btnStar and tvTitle are both absent, the block exits at
      // btnStar and reports that id.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnLive;
      TextView btnLive = ViewBindings.findChildViewById(rootView, id);
      if (btnLive == null) {
        break missingId;
      }

      id = R.id.btnRemote;
      ImageButton btnRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnRemote == null) {
        break missingId;
      }

      id = R.id.btnStar;
      ImageButton btnStar = ViewBindings.findChildViewById(rootView, id);
      if (btnStar == null) {
        break missingId;
      }

      id = R.id.cardBody;
      ScrollView cardBody = ViewBindings.findChildViewById(rootView, id);
      if (cardBody == null) {
        break missingId;
      }

      // Taken from the root by cast instead of a child lookup; id is not updated because no null
      // check follows, and a root that is not a FrameLayout fails here with ClassCastException.
      FrameLayout cardRoot = (FrameLayout) rootView;

      id = R.id.entries;
      LinearLayout entries = ViewBindings.findChildViewById(rootView, id);
      if (entries == null) {
        break missingId;
      }

      id = R.id.photo;
      // ZoomPhotoView is an app class; the view under the photo id must be it or a subclass, or
      // this assignment throws ClassCastException.
      ZoomPhotoView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoChips;
      ChipGroup photoChips = ViewBindings.findChildViewById(rootView, id);
      if (photoChips == null) {
        break missingId;
      }

      id = R.id.rangeProgress;
      ProgressBar rangeProgress = ViewBindings.findChildViewById(rootView, id);
      if (rangeProgress == null) {
        break missingId;
      }

      id = R.id.scrim;
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.tvCaption;
      TextView tvCaption = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption == null) {
        break missingId;
      }

      id = R.id.tvCounter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      id = R.id.tvState;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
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

      return new ViewBoxCardBinding((FrameLayout) rootView, btnClose, btnLive, btnRemote, btnStar,
          cardBody, cardRoot, entries, photo, photoChips, rangeProgress, scrim, tvCaption,
          tvCounter, tvState, tvSubtitle, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never receive a binding with a missing field;
    // the message ends with the resource name of the absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
