/*
 * Gives typed access to a gallery day row from item_gallery_day: an ImageView and two TextViews.
 * inflate creates the layout and calls bind. bind can also wrap a row view already inflated,
 * looking up cover, tvDay and tvRange by ID in that order. A binding is built only when all three
 * are found, so its fields are never null.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

/**
 * Binds one row of the gallery's list of days from item_gallery_day: the day's cover, its name
 * and its photo count.
 */
@SuppressWarnings("all")
public final class ItemGalleryDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView tvDay;

  @NonNull
  public final TextView tvRange;

  /**
   * Private: the only caller is bind, once all three views are in hand.
   */
  private ItemGalleryDayBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover,
      @NonNull TextView tvDay, @NonNull TextView tvRange) {
    this.rootView = rootView;
    this.cover = cover;
    this.tvDay = tvDay;
    this.tvRange = tvRange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryDayBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent drops the root's XML layout parameters and leaves the row unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGalleryDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here keeps inflate returning the row rather than parent; attaching happens by
    // addView and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_gallery_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGalleryDayBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    missingId: {
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.tvDay;
      TextView tvDay = ViewBindings.findChildViewById(rootView, id);
      if (tvDay == null) {
        break missingId;
      }

      id = R.id.tvRange;
      TextView tvRange = ViewBindings.findChildViewById(rootView, id);
      if (tvRange == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ItemGalleryDayBinding((LinearLayout) rootView, cover, tvDay, tvRange);
    }
    // id names the lookup that failed; with cover missing, the message names cover, and tvDay and
    // tvRange are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
