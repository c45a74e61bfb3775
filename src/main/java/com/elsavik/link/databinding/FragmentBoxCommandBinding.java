/*
 * Collects the views of the fragment_box_command layout into one object of typed final fields, so
 * callers can reach each widget without looking it up by id. inflate builds the view tree from the
 * layout resource and hands its root to bind. bind looks up each of the 25 child views by id in
 * field order. It then either constructs the binding or throws, naming the first id it could not
 * find. A binding therefore exists only when every view was found, and the layout root must be a
 * ScrollView because bind casts it.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Instances come only from bind, so a caller holding one can use every field below without null
 * checks.
 */
public final class FragmentBoxCommandBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot; bind casts the view it is given to ScrollView, so the
   * layout's top element must be one.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is filled from the view whose id has the same name. The field's type
   * must match that view's class, because findChildViewById returns a generic type assigned
   * without a check, so a mismatch throws ClassCastException at that assignment in bind.
   */
  @NonNull
  public final MaterialButton btnBurstCapture;

  @NonNull
  public final ImageButton btnBurstSettings;

  @NonNull
  public final MaterialButton btnImageCapture;

  @NonNull
  public final ImageButton btnImageSettings;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialButton btnVideoCapture;

  @NonNull
  public final ImageButton btnVideoSettings;

  @NonNull
  public final LinearLayout fileFamilies;

  @NonNull
  public final TextInputEditText inputCommand;

  @NonNull
  public final TextInputLayout layoutCommand;

  @NonNull
  public final LinearLayout recentCommands;

  @NonNull
  public final LinearLayout rowPhotos;

  @NonNull
  public final LinearLayout suggestionChips;

  @NonNull
  public final HorizontalScrollView suggestionScroll;

  @NonNull
  public final TextView tvBoxDetail;

  @NonNull
  public final TextView tvBurstSummary;

  @NonNull
  public final TextView tvCaptureCommand;

  @NonNull
  public final TextView tvChannelHint;

  @NonNull
  public final TextView tvComposing;

  @NonNull
  public final TextView tvImageSummary;

  @NonNull
  public final TextView tvJournal;

  @NonNull
  public final TextView tvPhotosSub;

  @NonNull
  public final TextView tvRecentHint;

  @NonNull
  public final TextView tvTermHelp;

  @NonNull
  public final TextView tvVideoSummary;

  /**
   * Private so that only bind can create a binding; it stores references and does no lookup or
   * checking of its own.
   */
  private FragmentBoxCommandBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBurstCapture, @NonNull ImageButton btnBurstSettings,
      @NonNull MaterialButton btnImageCapture, @NonNull ImageButton btnImageSettings,
      @NonNull MaterialButton btnSend, @NonNull MaterialButton btnVideoCapture,
      @NonNull ImageButton btnVideoSettings, @NonNull LinearLayout fileFamilies,
      @NonNull TextInputEditText inputCommand, @NonNull TextInputLayout layoutCommand,
      @NonNull LinearLayout recentCommands, @NonNull LinearLayout rowPhotos,
      @NonNull LinearLayout suggestionChips, @NonNull HorizontalScrollView suggestionScroll,
      @NonNull TextView tvBoxDetail, @NonNull TextView tvBurstSummary,
      @NonNull TextView tvCaptureCommand, @NonNull TextView tvChannelHint,
      @NonNull TextView tvComposing, @NonNull TextView tvImageSummary, @NonNull TextView tvJournal,
      @NonNull TextView tvPhotosSub, @NonNull TextView tvRecentHint, @NonNull TextView tvTermHelp,
      @NonNull TextView tvVideoSummary) {
    this.rootView = rootView;
    this.btnBurstCapture = btnBurstCapture;
    this.btnBurstSettings = btnBurstSettings;
    this.btnImageCapture = btnImageCapture;
    this.btnImageSettings = btnImageSettings;
    this.btnSend = btnSend;
    this.btnVideoCapture = btnVideoCapture;
    this.btnVideoSettings = btnVideoSettings;
    this.fileFamilies = fileFamilies;
    this.inputCommand = inputCommand;
    this.layoutCommand = layoutCommand;
    this.recentCommands = recentCommands;
    this.rowPhotos = rowPhotos;
    this.suggestionChips = suggestionChips;
    this.suggestionScroll = suggestionScroll;
    this.tvBoxDetail = tvBoxDetail;
    this.tvBurstSummary = tvBurstSummary;
    this.tvCaptureCommand = tvCaptureCommand;
    this.tvChannelHint = tvChannelHint;
    this.tvComposing = tvComposing;
    this.tvImageSummary = tvImageSummary;
    this.tvJournal = tvJournal;
    this.tvPhotosSub = tvPhotosSub;
    this.tvRecentHint = tvRecentHint;
    this.tvTermHelp = tvTermHelp;
    this.tvVideoSummary = tvVideoSummary;
  }

  /**
   * Returns the same ScrollView that was passed to bind, the view that stands for this whole
   * layout.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is attached nowhere.
   */
  @NonNull
  public static FragmentBoxCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoxCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, so inflate returns the layout root itself rather than parent,
    // while a non-null parent still supplies the root's layout params. When attachToParent is
    // true, parent must be non-null, because addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_box_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  /**
   * Works on any already-inflated root of this layout. It stops at the first view that is missing,
   * so only that one is reported even if several are absent.
   */
  @NonNull
  public static FragmentBoxCommandBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then names it in the error.
    int id;
    // id is written before each lookup, so on a break it still holds the failing view's id.
    // Reaching the return below means all 25 lookups succeeded.
    missingId: {
      id = R.id.btnBurstCapture;
      MaterialButton btnBurstCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnBurstCapture == null) {
        break missingId;
      }

      id = R.id.btnBurstSettings;
      ImageButton btnBurstSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnBurstSettings == null) {
        break missingId;
      }

      id = R.id.btnImageCapture;
      MaterialButton btnImageCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnImageCapture == null) {
        break missingId;
      }

      id = R.id.btnImageSettings;
      ImageButton btnImageSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnImageSettings == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnVideoCapture;
      MaterialButton btnVideoCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCapture == null) {
        break missingId;
      }

      id = R.id.btnVideoSettings;
      ImageButton btnVideoSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoSettings == null) {
        break missingId;
      }

      id = R.id.fileFamilies;
      LinearLayout fileFamilies = ViewBindings.findChildViewById(rootView, id);
      if (fileFamilies == null) {
        break missingId;
      }

      id = R.id.inputCommand;
      TextInputEditText inputCommand = ViewBindings.findChildViewById(rootView, id);
      if (inputCommand == null) {
        break missingId;
      }

      id = R.id.layoutCommand;
      TextInputLayout layoutCommand = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommand == null) {
        break missingId;
      }

      id = R.id.recentCommands;
      LinearLayout recentCommands = ViewBindings.findChildViewById(rootView, id);
      if (recentCommands == null) {
        break missingId;
      }

      id = R.id.rowPhotos;
      LinearLayout rowPhotos = ViewBindings.findChildViewById(rootView, id);
      if (rowPhotos == null) {
        break missingId;
      }

      id = R.id.suggestionChips;
      LinearLayout suggestionChips = ViewBindings.findChildViewById(rootView, id);
      if (suggestionChips == null) {
        break missingId;
      }

      id = R.id.suggestionScroll;
      HorizontalScrollView suggestionScroll = ViewBindings.findChildViewById(rootView, id);
      if (suggestionScroll == null) {
        break missingId;
      }

      id = R.id.tvBoxDetail;
      TextView tvBoxDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvBoxDetail == null) {
        break missingId;
      }

      id = R.id.tvBurstSummary;
      TextView tvBurstSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvBurstSummary == null) {
        break missingId;
      }

      id = R.id.tvCaptureCommand;
      TextView tvCaptureCommand = ViewBindings.findChildViewById(rootView, id);
      if (tvCaptureCommand == null) {
        break missingId;
      }

      id = R.id.tvChannelHint;
      TextView tvChannelHint = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelHint == null) {
        break missingId;
      }

      id = R.id.tvComposing;
      TextView tvComposing = ViewBindings.findChildViewById(rootView, id);
      if (tvComposing == null) {
        break missingId;
      }

      id = R.id.tvImageSummary;
      TextView tvImageSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvImageSummary == null) {
        break missingId;
      }

      id = R.id.tvJournal;
      TextView tvJournal = ViewBindings.findChildViewById(rootView, id);
      if (tvJournal == null) {
        break missingId;
      }

      id = R.id.tvPhotosSub;
      TextView tvPhotosSub = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotosSub == null) {
        break missingId;
      }

      id = R.id.tvRecentHint;
      TextView tvRecentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentHint == null) {
        break missingId;
      }

      id = R.id.tvTermHelp;
      TextView tvTermHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvTermHelp == null) {
        break missingId;
      }

      id = R.id.tvVideoSummary;
      TextView tvVideoSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSummary == null) {
        break missingId;
      }

      // The cast happens only after every lookup has succeeded, so a root of another type throws
      // ClassCastException here rather than the missing-view error below.
      return new FragmentBoxCommandBinding((ScrollView) rootView, btnBurstCapture, btnBurstSettings,
          btnImageCapture, btnImageSettings, btnSend, btnVideoCapture, btnVideoSettings,
          fileFamilies, inputCommand, layoutCommand, recentCommands, rowPhotos, suggestionChips,
          suggestionScroll, tvBoxDetail, tvBurstSummary, tvCaptureCommand, tvChannelHint,
          tvComposing, tvImageSummary, tvJournal, tvPhotosSub, tvRecentHint, tvTermHelp,
          tvVideoSummary);
    }
    // Reached only through a break. getResourceName gives the full name in package:type/entry
    // form, for example com.elsavik.link:id/btnSend when btnSend is absent, so the message
    // identifies the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    // The binding is never partly built: either every field is set or this exception leaves bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
