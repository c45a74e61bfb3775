/*
 * Binds the activity_box_commands layout: a send button, a command text input, a journal container
 * and a quick grid are looked up once and kept as final fields alongside a LinearLayout root.
 * inflate creates the view tree and hands its root to bind. bind checks the four ids in
 * declaration order and fails fast with a NullPointerException for the first one that is absent.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBoxCommandsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final EditText inputCommand;

  @NonNull
  public final LinearLayout journalContainer;

  @NonNull
  public final GridLayout quickGrid;

  private ActivityBoxCommandsBinding(@NonNull LinearLayout rootView, @NonNull Button btnSend,
      @NonNull EditText inputCommand, @NonNull LinearLayout journalContainer,
      @NonNull GridLayout quickGrid) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.inputCommand = inputCommand;
    this.journalContainer = journalContainer;
    this.quickGrid = quickGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBoxCommandsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBoxCommandsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but with attachToRoot false lets the parent supply layout
    // parameters for the root, while the call still returns the root rather than the parent.
    View root = inflater.inflate(R.layout.activity_box_commands, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBoxCommandsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      // The element with this id must be an EditText or a subclass; a view of another type fails
      // the generic assignment with ClassCastException.
      id = R.id.inputCommand;
      EditText inputCommand = ViewBindings.findChildViewById(rootView, id);
      if (inputCommand == null) {
        break missingId;
      }

      id = R.id.journalContainer;
      LinearLayout journalContainer = ViewBindings.findChildViewById(rootView, id);
      if (journalContainer == null) {
        break missingId;
      }

      id = R.id.quickGrid;
      GridLayout quickGrid = ViewBindings.findChildViewById(rootView, id);
      if (quickGrid == null) {
        break missingId;
      }

      return new ActivityBoxCommandsBinding((LinearLayout) rootView, btnSend, inputCommand,
          journalContainer, quickGrid);
    }
    // getResourceName gives the package-qualified type/name form of the id, so the message names
    // the first missing view, for example journalContainer when the first two lookups succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
