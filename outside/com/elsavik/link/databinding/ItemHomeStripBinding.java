/*
 * Binds the item_home_strip layout, a LinearLayout root holding a header container, an alert icon,
 * name, site and no-photo text views, and a RecyclerView. Either inflate overload creates the tree
 * and passes it to bind, or a caller binds an existing root directly. bind looks up the six
 * children in alphabetical order and stores them in final fields. If any is missing, it throws a
 * NullPointerException naming the first absent id instead of returning a partial binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ItemHomeStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView alertFlag;

  @NonNull
  public final LinearLayout header;

  /**
   * Must be an androidx RecyclerView in the layout, because the typed assignment in bind casts
   * whatever view carries this id.
   */
  @NonNull
  public final RecyclerView strip;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvNoPhoto;

  @NonNull
  public final TextView tvSite;

  private ItemHomeStripBinding(@NonNull LinearLayout rootView, @NonNull ImageView alertFlag,
      @NonNull LinearLayout header, @NonNull RecyclerView strip, @NonNull TextView tvName,
      @NonNull TextView tvNoPhoto, @NonNull TextView tvSite) {
    this.rootView = rootView;
    this.alertFlag = alertFlag;
    this.header = header;
    this.strip = strip;
    this.tvName = tvName;
    this.tvNoPhoto = tvNoPhoto;
    this.tvSite = tvSite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build matching layout params, while false leaves the
    // decision to attach to the check below.
    View root = inflater.inflate(R.layout.item_home_strip, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails here, because addView is called on the parent
      // directly.
      parent.addView(root);
    }
    // Any missing-view exception from bind comes after the optional attach, so the parent may
    // already hold the root when it throws.
    return bind(root);
  }

  @NonNull
  public static ItemHomeStripBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id first, so after a break id still holds the view that was not
    // found. With six checks in order, if header and tvSite are both missing, header is reported
    // because it comes second and tvSite sixth.
    missingId: {
      id = R.id.alertFlag;
      ImageView alertFlag = ViewBindings.findChildViewById(rootView, id);
      if (alertFlag == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.strip;
      // The generic result is cast to RecyclerView on assignment, so a plain view under this id
      // throws ClassCastException rather than breaking to the missing-id path.
      RecyclerView strip = ViewBindings.findChildViewById(rootView, id);
      if (strip == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvNoPhoto;
      TextView tvNoPhoto = ViewBindings.findChildViewById(rootView, id);
      if (tvNoPhoto == null) {
        break missingId;
      }

      id = R.id.tvSite;
      TextView tvSite = ViewBindings.findChildViewById(rootView, id);
      if (tvSite == null) {
        break missingId;
      }

      // The root is cast to LinearLayout and must be one.
      return new ItemHomeStripBinding((LinearLayout) rootView, alertFlag, header, strip, tvName,
          tvNoPhoto, tvSite);
    }
    // getResourceName gives a package:id/entry string, so the message shows which child is missing
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
