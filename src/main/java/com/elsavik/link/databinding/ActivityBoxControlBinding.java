/*
 * Wraps the activity_box_control layout in typed references to its root LinearLayout and thirty
 * child views: buttons, image buttons, text inputs with their TextInputLayout wrappers, row
 * containers, a list and text views. inflate builds the tree and hands it to bind. bind resolves
 * every child by ID before calling the private constructor, so a returned binding has all fields
 * set. A missing view aborts with a NullPointerException naming its ID. A root that is not a
 * LinearLayout fails at the cast instead.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityBoxControlBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it typed as LinearLayout, where the ViewBinding interface only
   * promises a View.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public child fields are final and set only by the constructor, so a binding always refers to
   * the views of the single tree it was bound from.
   */
  @NonNull
  public final ImageButton btnBack;

  /**
   * Capture actions are held as MaterialButton and the matching settings controls as ImageButton;
   * the views in the layout must be of these types for bind to succeed.
   */
  @NonNull
  public final MaterialButton btnBurstCapture;

  @NonNull
  public final ImageButton btnBurstSettings;

  @NonNull
  public final MaterialButton btnChannelDirect;

  @NonNull
  public final MaterialButton btnChannelSms;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnDisconnect;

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

  /**
   * The editable inputs are separate fields from the layoutBox and layoutCommand wrappers, and
   * bind finds each one by its own ID rather than through its wrapper.
   */
  @NonNull
  public final TextInputEditText inputBox;

  @NonNull
  public final TextInputEditText inputCommand;

  @NonNull
  public final TextInputLayout layoutBox;

  @NonNull
  public final TextInputLayout layoutCommand;

  /**
   * The four row containers are bound like any other child; nothing here sets listeners or
   * visibility on them.
   */
  @NonNull
  public final LinearLayout rowConfig;

  @NonNull
  public final LinearLayout rowConnect;

  @NonNull
  public final LinearLayout rowLiveView;

  @NonNull
  public final LinearLayout rowLogs;

  /**
   * Only the RecyclerView itself is bound; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView suggestions;

  @NonNull
  public final TextView tvBoxDetail;

  @NonNull
  public final TextView tvBurstSummary;

  @NonNull
  public final TextView tvCaptureCommand;

  @NonNull
  public final TextView tvChannelHint;

  @NonNull
  public final TextView tvConfigSub;

  @NonNull
  public final TextView tvImageSummary;

  @NonNull
  public final TextView tvJournal;

  @NonNull
  public final TextView tvLiveViewSub;

  @NonNull
  public final TextView tvVideoSummary;

  /**
   * Private, so a binding can only be obtained through bind, which guarantees that each argument
   * is a non-null view from the same tree.
   */
  private ActivityBoxControlBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnBurstCapture, @NonNull ImageButton btnBurstSettings,
      @NonNull MaterialButton btnChannelDirect, @NonNull MaterialButton btnChannelSms,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnDisconnect,
      @NonNull MaterialButton btnImageCapture, @NonNull ImageButton btnImageSettings,
      @NonNull MaterialButton btnSend, @NonNull MaterialButton btnVideoCapture,
      @NonNull ImageButton btnVideoSettings, @NonNull TextInputEditText inputBox,
      @NonNull TextInputEditText inputCommand, @NonNull TextInputLayout layoutBox,
      @NonNull TextInputLayout layoutCommand, @NonNull LinearLayout rowConfig,
      @NonNull LinearLayout rowConnect, @NonNull LinearLayout rowLiveView,
      @NonNull LinearLayout rowLogs, @NonNull RecyclerView suggestions,
      @NonNull TextView tvBoxDetail, @NonNull TextView tvBurstSummary,
      @NonNull TextView tvCaptureCommand, @NonNull TextView tvChannelHint,
      @NonNull TextView tvConfigSub, @NonNull TextView tvImageSummary, @NonNull TextView tvJournal,
      @NonNull TextView tvLiveViewSub, @NonNull TextView tvVideoSummary) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBurstCapture = btnBurstCapture;
    this.btnBurstSettings = btnBurstSettings;
    this.btnChannelDirect = btnChannelDirect;
    this.btnChannelSms = btnChannelSms;
    this.btnConnect = btnConnect;
    this.btnDisconnect = btnDisconnect;
    this.btnImageCapture = btnImageCapture;
    this.btnImageSettings = btnImageSettings;
    this.btnSend = btnSend;
    this.btnVideoCapture = btnVideoCapture;
    this.btnVideoSettings = btnVideoSettings;
    this.inputBox = inputBox;
    this.inputCommand = inputCommand;
    this.layoutBox = layoutBox;
    this.layoutCommand = layoutCommand;
    this.rowConfig = rowConfig;
    this.rowConnect = rowConnect;
    this.rowLiveView = rowLiveView;
    this.rowLogs = rowLogs;
    this.suggestions = suggestions;
    this.tvBoxDetail = tvBoxDetail;
    this.tvBurstSummary = tvBurstSummary;
    this.tvCaptureCommand = tvCaptureCommand;
    this.tvChannelHint = tvChannelHint;
    this.tvConfigSub = tvConfigSub;
    this.tvImageSummary = tvImageSummary;
    this.tvJournal = tvJournal;
    this.tvLiveViewSub = tvLiveViewSub;
    this.tvVideoSummary = tvVideoSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBoxControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment, so the root receives no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBoxControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so the returned View is the layout root rather than the
    // parent, which bind needs; the parent still supplies layout params. Passing attachToParent as
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_box_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBoxControlBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Lookups run in alphabetical order of ID name, and that order decides what gets reported:
      // if both btnSend and tvJournal are missing, the block breaks at btnSend and never tries
      // tvJournal.
      id = R.id.btnBack;
      // The generic lookup result is assigned to an ImageButton here, so a view with this ID but
      // of another class throws ClassCastException instead of being reported as missing.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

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

      id = R.id.btnChannelDirect;
      MaterialButton btnChannelDirect = ViewBindings.findChildViewById(rootView, id);
      if (btnChannelDirect == null) {
        break missingId;
      }

      id = R.id.btnChannelSms;
      MaterialButton btnChannelSms = ViewBindings.findChildViewById(rootView, id);
      if (btnChannelSms == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      MaterialButton btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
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

      // Found by searching from the root, not from inside layoutBox, so the input only has to
      // exist somewhere below the root.
      id = R.id.inputBox;
      TextInputEditText inputBox = ViewBindings.findChildViewById(rootView, id);
      if (inputBox == null) {
        break missingId;
      }

      id = R.id.inputCommand;
      TextInputEditText inputCommand = ViewBindings.findChildViewById(rootView, id);
      if (inputCommand == null) {
        break missingId;
      }

      id = R.id.layoutBox;
      TextInputLayout layoutBox = ViewBindings.findChildViewById(rootView, id);
      if (layoutBox == null) {
        break missingId;
      }

      id = R.id.layoutCommand;
      TextInputLayout layoutCommand = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommand == null) {
        break missingId;
      }

      id = R.id.rowConfig;
      LinearLayout rowConfig = ViewBindings.findChildViewById(rootView, id);
      if (rowConfig == null) {
        break missingId;
      }

      id = R.id.rowConnect;
      LinearLayout rowConnect = ViewBindings.findChildViewById(rootView, id);
      if (rowConnect == null) {
        break missingId;
      }

      id = R.id.rowLiveView;
      LinearLayout rowLiveView = ViewBindings.findChildViewById(rootView, id);
      if (rowLiveView == null) {
        break missingId;
      }

      id = R.id.rowLogs;
      LinearLayout rowLogs = ViewBindings.findChildViewById(rootView, id);
      if (rowLogs == null) {
        break missingId;
      }

      id = R.id.suggestions;
      RecyclerView suggestions = ViewBindings.findChildViewById(rootView, id);
      if (suggestions == null) {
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

      id = R.id.tvConfigSub;
      TextView tvConfigSub = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigSub == null) {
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

      id = R.id.tvLiveViewSub;
      TextView tvLiveViewSub = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveViewSub == null) {
        break missingId;
      }

      // This is the last of the thirty checks; reaching the return below means every lookup
      // succeeded.
      id = R.id.tvVideoSummary;
      TextView tvVideoSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSummary == null) {
        break missingId;
      }

      // The cast is the only check made on the root view itself; it throws ClassCastException if
      // the top-level view is not a LinearLayout.
      return new ActivityBoxControlBinding((LinearLayout) rootView, btnBack, btnBurstCapture,
          btnBurstSettings, btnChannelDirect, btnChannelSms, btnConnect, btnDisconnect,
          btnImageCapture, btnImageSettings, btnSend, btnVideoCapture, btnVideoSettings, inputBox,
          inputCommand, layoutBox, layoutCommand, rowConfig, rowConnect, rowLiveView, rowLogs,
          suggestions, tvBoxDetail, tvBurstSummary, tvCaptureCommand, tvChannelHint, tvConfigSub,
          tvImageSummary, tvJournal, tvLiveViewSub, tvVideoSummary);
    }
    // id still holds the value set just before the failing lookup, so getResourceName yields that
    // view's full resource name, with package and type, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
