/*
 * Binds the item_suggestion layout, a LinearLayout root holding an icon image and name and summary
 * text views. inflate creates the tree and passes it to bind, which finds icon, tvName and
 * tvSummary in that order and stores them with the root. If any id is absent, no binding is built
 * and a NullPointerException carries the first missing view's resource name.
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

public final class ItemSuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSummary;

  private ItemSuggestionBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView tvName, @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.icon = icon;
    this.tvName = tvName;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to create layout params; passing false here means the view is
    // attached at most once, by the step below.
    View root = inflater.inflate(R.layout.item_suggestion, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, because addView is called on it
      // unchecked.
      parent.addView(root);
    }
    // Binding follows the attach, so a missing child throws after the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ItemSuggestionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the current lookup when a break leaves the block, so the exception reports exactly
    // that view. If icon and tvSummary are both missing, only icon is reported, because it is
    // checked first.
    missingId: {
      id = R.id.icon;
      // The generic result is cast to ImageView when assigned, so a different view type under this
      // id throws ClassCastException instead of reaching the null check.
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      return new ItemSuggestionBinding((LinearLayout) rootView, icon, tvName, tvSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a returned binding never holds a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
