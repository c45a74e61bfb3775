/*
 * Holds typed references to the views of the events fragment layout: a LinearLayout root with a
 * button, a notify button, a chip group with a boxes chip, a grid list, a swipe-refresh container
 * and two included sub-layouts. inflate builds the tree from R.layout.fragment_events and hands it
 * to bind. bind checks each required child before the private constructor runs, so all public
 * fields are non-null on any instance.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

@SuppressWarnings("all")
public final class FragmentEventsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnMore;

  @NonNull
  public final ImageButton btnNotify;

  @NonNull
  public final Chip chipBoxes;

  @NonNull
  public final ViewEmptyBinding empty;

  @NonNull
  public final ChipGroup filterChips;

  @NonNull
  public final RecyclerView grid;

  /**
   * Binding for the included read-status layout, not a single view, so its children are reached
   * through this object.
   */
  @NonNull
  public final ViewReadStatusBinding status;

  @NonNull
  public final SwipeRefreshLayout swipe;

  private FragmentEventsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnMore,
      @NonNull ImageButton btnNotify, @NonNull Chip chipBoxes, @NonNull ViewEmptyBinding empty,
      @NonNull ChipGroup filterChips, @NonNull RecyclerView grid,
      @NonNull ViewReadStatusBinding status, @NonNull SwipeRefreshLayout swipe) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.btnNotify = btnNotify;
    this.chipBoxes = chipBoxes;
    this.empty = empty;
    this.filterChips = filterChips;
    this.grid = grid;
    this.status = status;
    this.swipe = swipe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the parent only supplies layout parameters. Attaching happens
    // afterwards through addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // A failed lookup jumps past the return to the throw below, with id left at the missing view's
    // ID. Lookups run in the order written, so if chipBoxes and grid are both absent, only
    // chipBoxes is reported.
    missingId: {
      id = R.id.btnMore;
      MaterialButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnNotify;
      ImageButton btnNotify = ViewBindings.findChildViewById(rootView, id);
      if (btnNotify == null) {
        break missingId;
      }

      id = R.id.chipBoxes;
      Chip chipBoxes = ViewBindings.findChildViewById(rootView, id);
      if (chipBoxes == null) {
        break missingId;
      }

      id = R.id.empty;
      // The included layout's root is fetched as a plain View and passed to its own binding class,
      // which resolves its children.
      View empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }
      ViewEmptyBinding binding_empty = ViewEmptyBinding.bind(empty);

      id = R.id.filterChips;
      ChipGroup filterChips = ViewBindings.findChildViewById(rootView, id);
      if (filterChips == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.status;
      View status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }
      ViewReadStatusBinding binding_status = ViewReadStatusBinding.bind(status);

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws a ClassCastException if the layout root is of
      // another type.
      return new FragmentEventsBinding((LinearLayout) rootView, btnMore, btnNotify, chipBoxes,
          binding_empty, filterChips, grid, binding_status, swipe);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
