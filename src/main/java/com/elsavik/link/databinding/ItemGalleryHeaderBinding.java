/*
 * Binds the item_gallery_header layout, whose root is itself the header TextView, so getRoot and
 * tvHeader return the same view. inflate builds the view unattached, adds it to the parent only on
 * request, then passes it to bind.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elsavik.link.R;

@SuppressWarnings("all")
public final class ItemGalleryHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvHeader;

  private ItemGalleryHeaderBinding(@NonNull TextView rootView, @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGalleryHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToParent as false lets the parent supply layout params without adding the
    // view, so the addView below is the only place the view gets attached.
    View root = inflater.inflate(R.layout.item_gallery_header, parent, false);
    if (attachToParent) {
      // The parent is nullable, so asking to attach with a null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGalleryHeaderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no child lookup: the root is cast directly, so a root that is not a TextView throws
    // ClassCastException.
    TextView tvHeader = (TextView) rootView;

    return new ItemGalleryHeaderBinding((TextView) rootView, tvHeader);
  }
}
