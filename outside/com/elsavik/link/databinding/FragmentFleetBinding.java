/*
 * Binds the fragment_fleet layout to typed fields. inflate turns the layout resource into a view
 * tree, and bind looks up each required child by id and passes them all to the private
 * constructor. Every field is final and set once, so a binding either holds all six child views
 * plus its LinearLayout root or is never created. The first missing child stops bind with a
 * NullPointerException naming that id.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class FragmentFleetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAdd;

  @NonNull
  public final ImageButton btnControl;

  /**
   * The included empty-state view is wrapped in its own binding instead of being exposed as a
   * plain View.
   */
  @NonNull
  public final ViewEmptyBinding empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TextView tvStatus;

  private FragmentFleetBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnAdd,
      @NonNull ImageButton btnControl, @NonNull ViewEmptyBinding empty, @NonNull RecyclerView list,
      @NonNull SwipeRefreshLayout swipe, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnControl = btnControl;
    this.empty = empty;
    this.list = list;
    this.swipe = swipe;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFleetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFleetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attachment is
    // always false here and is done by addView below, so the view handed to bind is the inflated
    // root itself.
    View root = inflater.inflate(R.layout.fragment_fleet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFleetBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, reported below.
    int id;
    // Each lookup sets id first, so a break leaves id holding the view that failed. For example,
    // if the layout has btnAdd, btnControl and empty but no list, the break happens with id equal
    // to R.id.list and the message ends with that id's resource name.
    missingId: {
      id = R.id.btnAdd;
      ImageButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnControl;
      ImageButton btnControl = ViewBindings.findChildViewById(rootView, id);
      if (btnControl == null) {
        break missingId;
      }

      id = R.id.empty;
      View empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }
      ViewEmptyBinding binding_empty = ViewEmptyBinding.bind(empty);

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new FragmentFleetBinding((LinearLayout) rootView, btnAdd, btnControl, binding_empty,
          list, swipe, tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
