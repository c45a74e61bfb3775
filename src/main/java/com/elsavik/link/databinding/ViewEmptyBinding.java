/*
 * Gives typed access to the view_empty layout: a LinearLayout root, also exposed as emptyRoot,
 * holding an icon, a title, a hint and a MaterialButton. inflate passes the inflated root to bind.
 * bind finds the four children by id in order, takes emptyRoot by casting the root, and throws
 * naming the first child not found.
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
import com.google.android.material.button.MaterialButton;

@SuppressWarnings("all")
public final class ViewEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton emptyAction;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final ImageView emptyIcon;

  /**
   * Same object as rootView; bind casts the root rather than searching for it.
   */
  @NonNull
  public final LinearLayout emptyRoot;

  @NonNull
  public final TextView emptyTitle;

  private ViewEmptyBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton emptyAction,
      @NonNull TextView emptyHint, @NonNull ImageView emptyIcon, @NonNull LinearLayout emptyRoot,
      @NonNull TextView emptyTitle) {
    this.rootView = rootView;
    this.emptyAction = emptyAction;
    this.emptyHint = emptyHint;
    this.emptyIcon = emptyIcon;
    this.emptyRoot = emptyRoot;
    this.emptyTitle = emptyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false with a parent still applies the parent's layout params and returns the root, so
    // bind receives the LinearLayout it casts.
    View root = inflater.inflate(R.layout.view_empty, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEmptyBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.emptyAction;
      MaterialButton emptyAction = ViewBindings.findChildViewById(rootView, id);
      if (emptyAction == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.emptyIcon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      // Cast without a null check, so id is left at emptyIcon; a root that is not a LinearLayout
      // throws ClassCastException here.
      LinearLayout emptyRoot = (LinearLayout) rootView;

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      return new ViewEmptyBinding((LinearLayout) rootView, emptyAction, emptyHint, emptyIcon,
          emptyRoot, emptyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With emptyTitle absent, for example, id holds R.id.emptyTitle and the message ends with its
    // full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
