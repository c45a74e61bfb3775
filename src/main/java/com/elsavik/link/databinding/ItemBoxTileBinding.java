/*
 * Holds typed references to one tile of the box grid: a thumbnail, a star image, a selection frame
 * and mark, and a number label inside a FrameLayout root. inflate builds the tile from
 * R.layout.item_box_tile and bind checks each child before constructing, so no field is null on an
 * instance.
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

@SuppressWarnings("all")
public final class ItemBoxTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View selectedFrame;

  @NonNull
  public final ImageView selectedMark;

  @NonNull
  public final ImageView star;

  @NonNull
  public final ImageView thumb;

  /**
   * Same object as the root view, so getRoot and tile return one FrameLayout.
   */
  @NonNull
  public final FrameLayout tile;

  @NonNull
  public final TextView tvTNumber;

  private ItemBoxTileBinding(@NonNull FrameLayout rootView, @NonNull View selectedFrame,
      @NonNull ImageView selectedMark, @NonNull ImageView star, @NonNull ImageView thumb,
      @NonNull FrameLayout tile, @NonNull TextView tvTNumber) {
    this.rootView = rootView;
    this.selectedFrame = selectedFrame;
    this.selectedMark = selectedMark;
    this.star = star;
    this.thumb = thumb;
    this.tile = tile;
    this.tvTNumber = tvTNumber;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBoxTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBoxTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the parent's layout parameters apply and the root is
    // still returned. attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_box_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBoxTileBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    missingId: {
      id = R.id.selectedFrame;
      View selectedFrame = ViewBindings.findChildViewById(rootView, id);
      if (selectedFrame == null) {
        break missingId;
      }

      id = R.id.selectedMark;
      ImageView selectedMark = ViewBindings.findChildViewById(rootView, id);
      if (selectedMark == null) {
        break missingId;
      }

      id = R.id.star;
      ImageView star = ViewBindings.findChildViewById(rootView, id);
      if (star == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // The tile is the root itself, so it is cast from rootView with no lookup and no null check.
      // A root that is not a FrameLayout throws a ClassCastException here, before tvTNumber is
      // checked.
      FrameLayout tile = (FrameLayout) rootView;

      id = R.id.tvTNumber;
      TextView tvTNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvTNumber == null) {
        break missingId;
      }

      return new ItemBoxTileBinding((FrameLayout) rootView, selectedFrame, selectedMark, star,
          thumb, tile, tvTNumber);
    }
    // Reached only by a break, with id naming the first missing view; for example, thumb when that
    // lookup returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
