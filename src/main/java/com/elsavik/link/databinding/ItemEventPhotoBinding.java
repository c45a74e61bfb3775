/*
 * Gives typed access to the three children of the item_event_photo tile: two TextViews and an
 * ImageView. The inflate overloads create the layout and hand its root to bind. bind looks each
 * child up by ID and builds the binding only once all three are present. It has the same shape as
 * the gallery tile's binding but reads its own layout.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

/**
 * Binds one photo tile from item_event_photo: the thumbnail, its caption line and the verdict badge over it.
 * The root FrameLayout is what takes the tap.
 */
@SuppressWarnings("all")
public final class ItemEventPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView caption;

  @NonNull
  public final ImageView photo;

  /**
   * Only bind calls this, so no field can hold null.
   */
  private ItemEventPhotoBinding(@NonNull FrameLayout rootView, @NonNull TextView badge,
      @NonNull TextView caption, @NonNull ImageView photo) {
    this.rootView = rootView;
    this.badge = badge;
    this.caption = caption;
    this.photo = photo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEventPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's XML layout parameters unused and the tile unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEventPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so root is the tile itself; attaching follows by addView, which throws a
    // NullPointerException for attachToParent true with a null parent.
    View root = inflater.inflate(R.layout.item_event_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEventPhotoBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here.
      return new ItemEventPhotoBinding((FrameLayout) rootView, badge, caption, photo);
    }
    // The lookups run badge, caption, photo, so the message names the first one absent in that
    // order; a tile missing both caption and photo reports caption.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
