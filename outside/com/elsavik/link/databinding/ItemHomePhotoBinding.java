/*
 * Binds the item_home_photo layout, whose root is a FrameLayout holding a caption text view and a
 * photo image view. inflate creates the tree and passes it to bind. bind looks up caption, then
 * photo, and builds the binding only if both exist; otherwise it throws with the first missing
 * id's resource name. Callers can also bind an already-inflated root directly.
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

public final class ItemHomePhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView caption;

  @NonNull
  public final ImageView photo;

  private ItemHomePhotoBinding(@NonNull FrameLayout rootView, @NonNull TextView caption,
      @NonNull ImageView photo) {
    this.rootView = rootView;
    this.caption = caption;
    this.photo = photo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomePhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomePhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching, if requested, happens separately below,
    // so a null parent is accepted when attachToParent is false.
    View root = inflater.inflate(R.layout.item_home_photo, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomePhotoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always names the lookup in progress, so a break leaves the failing id behind for the
    // message. If both views are missing, caption is reported because it is checked first.
    missingId: {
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

      // The root must be a FrameLayout here, so reusing bind on a root of another type throws
      // ClassCastException.
      return new ItemHomePhotoBinding((FrameLayout) rootView, caption, photo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
