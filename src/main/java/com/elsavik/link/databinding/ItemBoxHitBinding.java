/*
 * Binds the item_box_hit layout, a LinearLayout root with a follow button and detail and number
 * text views. inflate creates the tree, optionally attaches it, and passes the root to bind. bind
 * finds btnFollow, tvDetail and tvTNumber in that order and builds the binding only when all three
 * exist; otherwise it throws with the first missing id's resource name.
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
import com.google.android.material.button.MaterialButton;

public final class ItemBoxHitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Must be a MaterialButton or a subclass of it, because bind assigns the found view to this
   * type.
   */
  @NonNull
  public final MaterialButton btnFollow;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvTNumber;

  private ItemBoxHitBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnFollow,
      @NonNull TextView tvDetail, @NonNull TextView tvTNumber) {
    this.rootView = rootView;
    this.btnFollow = btnFollow;
    this.tvDetail = tvDetail;
    this.tvTNumber = tvTNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBoxHitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBoxHitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent for layout params only, never attaching in this call, so the
    // attach below cannot add the same view twice.
    View root = inflater.inflate(R.layout.item_box_hit, parent, false);
    if (attachToParent) {
      // A null parent is allowed only when attachToParent is false; otherwise addView is called on
      // null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBoxHitBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each search and read only after a break, so the exception names the
    // view that failed. For example, if tvDetail is absent, id holds R.id.tvDetail, and tvTNumber
    // is never looked up.
    missingId: {
      id = R.id.btnFollow;
      // The lookup skips the root and searches its children. Its result is cast to MaterialButton
      // on assignment, so a view of another type here throws ClassCastException.
      MaterialButton btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvTNumber;
      TextView tvTNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvTNumber == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemBoxHitBinding((LinearLayout) rootView, btnFollow, tvDetail, tvTNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
