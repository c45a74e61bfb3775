/*
 * Holds typed references to the views of the boxes fragment layout: a FrameLayout root with
 * buttons, a search field, a selection bar, a swipe-refresh container, a grid list and two
 * included sub-layouts. Callers either call inflate, which builds the tree from
 * R.layout.fragment_boxes and passes it to bind, or call bind on a tree they already have. bind
 * checks every required child by ID before calling the private constructor, so no public field is
 * null on an instance.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

@SuppressWarnings("all")
public final class FragmentBoxesBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, which narrows the return type to FrameLayout so callers
   * need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnCancelSelection;

  @NonNull
  public final ImageButton btnNearby;

  @NonNull
  public final MaterialButton btnRemoveSelection;

  /**
   * Binding for an included sub-layout rather than a single view, so the children inside it are
   * reached through this object's own fields.
   */
  @NonNull
  public final ViewBoxCardBinding card;

  @NonNull
  public final ViewEmptyBinding empty;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final TextInputEditText inputSearch;

  @NonNull
  public final TextInputLayout searchLayout;

  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final LinearLayout titleRow;

  @NonNull
  public final TextView tvSelection;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private so that only bind can create an instance, and only after every reference has passed
   * its null check.
   */
  private FragmentBoxesBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnCancelSelection, @NonNull ImageButton btnNearby,
      @NonNull MaterialButton btnRemoveSelection, @NonNull ViewBoxCardBinding card,
      @NonNull ViewEmptyBinding empty, @NonNull RecyclerView grid,
      @NonNull TextInputEditText inputSearch, @NonNull TextInputLayout searchLayout,
      @NonNull LinearLayout selectionBar, @NonNull SwipeRefreshLayout swipe,
      @NonNull LinearLayout titleRow, @NonNull TextView tvSelection, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnCancelSelection = btnCancelSelection;
    this.btnNearby = btnNearby;
    this.btnRemoveSelection = btnRemoveSelection;
    this.card = card;
    this.empty = empty;
    this.grid = grid;
    this.inputSearch = inputSearch;
    this.searchLayout = searchLayout;
    this.selectionBar = selectionBar;
    this.swipe = swipe;
    this.titleRow = titleRow;
    this.tvSelection = tvSelection;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no layout parameters from a
   * container.
   */
  @NonNull
  public static FragmentBoxesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoxesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the parent only supplies layout parameters and the returned
    // view is the layout root, not the parent. Attaching is then done by addView, and
    // attachToParent true with a null parent fails there with a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_boxes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBoxesBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // A failed lookup breaks out of this labelled block and skips the return, and id still holds
    // the ID assigned last, so the throw below names that view. For example, if btnNearby is
    // absent, id is R.id.btnNearby when the block ends.
    missingId: {
      id = R.id.btnCancelSelection;
      ImageButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnNearby;
      ImageButton btnNearby = ViewBindings.findChildViewById(rootView, id);
      if (btnNearby == null) {
        break missingId;
      }

      id = R.id.btnRemoveSelection;
      MaterialButton btnRemoveSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveSelection == null) {
        break missingId;
      }

      id = R.id.card;
      // Fetched as a plain View because it is the root of an included layout; the included
      // layout's own bind then resolves the children inside it.
      View card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }
      ViewBoxCardBinding binding_card = ViewBoxCardBinding.bind(card);

      id = R.id.empty;
      View empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }
      ViewEmptyBinding binding_empty = ViewEmptyBinding.bind(empty);

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.inputSearch;
      TextInputEditText inputSearch = ViewBindings.findChildViewById(rootView, id);
      if (inputSearch == null) {
        break missingId;
      }

      id = R.id.searchLayout;
      TextInputLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.titleRow;
      LinearLayout titleRow = ViewBindings.findChildViewById(rootView, id);
      if (titleRow == null) {
        break missingId;
      }

      id = R.id.tvSelection;
      TextView tvSelection = ViewBindings.findChildViewById(rootView, id);
      if (tvSelection == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; a root of another type fails here with
      // a ClassCastException, not the missing-view error.
      return new FragmentBoxesBinding((FrameLayout) rootView, btnCancelSelection, btnNearby,
          btnRemoveSelection, binding_card, binding_empty, grid, inputSearch, searchLayout,
          selectionBar, swipe, titleRow, tvSelection, tvStatus);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, for example ending in
    // id/btnNearby, so the message names the view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
