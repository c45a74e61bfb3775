/*
 * Wraps the activity_add_box layout in typed references: a root LinearLayout plus a query input, a
 * results list and a status text. Callers either call inflate, which builds the view tree and
 * passes it straight to bind, or hand an existing tree to bind. Either way, an instance is created
 * only after every required child has been found, so its fields are never null afterwards.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityAddBoxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText inputQuery;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final TextView tvStatus;

  private ActivityAddBoxBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText inputQuery, @NonNull RecyclerView results,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.inputQuery = inputQuery;
    this.results = results;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the returned View is the layout's own root
    // rather than the parent, which is what bind needs. The parent is still passed so the root's
    // layout params are resolved against it. A non-null parent is required whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_add_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddBoxBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.inputQuery;
      TextInputEditText inputQuery = ViewBindings.findChildViewById(rootView, id);
      if (inputQuery == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityAddBoxBinding((LinearLayout) rootView, inputQuery, results, tvStatus);
    }
    // id still holds the value assigned just before the lookup that failed, so the message names
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
