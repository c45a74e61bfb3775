/*
 * Turns an inflated item_status_tile view into typed references to its four children. inflate
 * creates the view, adds it to the parent only when asked, and hands it to bind. bind finds each
 * child by ID in field-name order, then casts the root to LinearLayout. If a child is missing, it
 * throws and names that child, so callers never receive a binding with absent views.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

/**
 * Binds item_status_tile, a LinearLayout holding a coloured stripe beside a label, a value and a
 * detail line.
 */
@SuppressWarnings("all")
public final class ItemStatusTileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tileDetail;

  @NonNull
  public final TextView tileLabel;

  /**
   * A plain View: only its background colour is set.
   */
  @NonNull
  public final View tileStripe;

  @NonNull
  public final TextView tileValue;

  /**
   * Only bind calls this, after all four lookups have returned non-null views.
   */
  private ItemStatusTileBinding(@NonNull LinearLayout rootView, @NonNull TextView tileDetail,
      @NonNull TextView tileLabel, @NonNull View tileStripe, @NonNull TextView tileValue) {
    this.rootView = rootView;
    this.tileDetail = tileDetail;
    this.tileLabel = tileLabel;
    this.tileStripe = tileStripe;
    this.tileValue = tileValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatusTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatusTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_status_tile, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatusTileBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Each break leaves id on the ID that failed. If label is absent, detail has already been
    // found and the error names tileLabel, even when later children are missing too.
    missingId: {
      id = R.id.tileDetail;
      TextView tileDetail = ViewBindings.findChildViewById(rootView, id);
      if (tileDetail == null) {
        break missingId;
      }

      id = R.id.tileLabel;
      TextView tileLabel = ViewBindings.findChildViewById(rootView, id);
      if (tileLabel == null) {
        break missingId;
      }

      id = R.id.tileStripe;
      // This lookup is typed as View, not TextView, so any view class with this ID satisfies it.
      View tileStripe = ViewBindings.findChildViewById(rootView, id);
      if (tileStripe == null) {
        break missingId;
      }

      id = R.id.tileValue;
      TextView tileValue = ViewBindings.findChildViewById(rootView, id);
      if (tileValue == null) {
        break missingId;
      }

      // The root is cast only here, so a missing child is reported before a wrongly typed root
      // would raise ClassCastException.
      return new ItemStatusTileBinding((LinearLayout) rootView, tileDetail, tileLabel, tileStripe,
          tileValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // This is thrown as NullPointerException, not a checked exception, so callers are not forced
    // to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
