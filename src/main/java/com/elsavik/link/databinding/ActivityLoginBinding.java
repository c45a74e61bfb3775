/*
 * Gives the login screen's layout typed, ready-made references to its views, so callers need no
 * lookups of their own. inflate builds the view tree from R.layout.activity_login and hands it to
 * bind. Callers that already hold such a tree can call bind directly. bind looks up eleven views
 * by id in a fixed order and builds the object only once every one is found. The first missing id
 * stops the search with an exception, and the root must be a FrameLayout because bind casts it to
 * one.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
 * All fields are final and set once in the constructor, so each reference stays fixed for the life
 * of the binding.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which returns it typed as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backgroundPoster;

  @NonNull
  public final TextureView backgroundVideo;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnUseFingerprint;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputEditText inputUsername;

  @NonNull
  public final TextInputLayout layoutPassword;

  @NonNull
  public final TextInputLayout layoutUsername;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final LinearLayout passwordForm;

  @NonNull
  public final TextView tvLoginStatus;

  /**
   * Private, so instances come only from bind, which reaches this call only after every lookup
   * returned a non-null view.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull ImageView backgroundPoster,
      @NonNull TextureView backgroundVideo, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnUseFingerprint, @NonNull TextInputEditText inputPassword,
      @NonNull TextInputEditText inputUsername, @NonNull TextInputLayout layoutPassword,
      @NonNull TextInputLayout layoutUsername, @NonNull ScrollView loginScroll,
      @NonNull LinearLayout passwordForm, @NonNull TextView tvLoginStatus) {
    this.rootView = rootView;
    this.backgroundPoster = backgroundPoster;
    this.backgroundVideo = backgroundVideo;
    this.btnLogin = btnLogin;
    this.btnUseFingerprint = btnUseFingerprint;
    this.inputPassword = inputPassword;
    this.inputUsername = inputUsername;
    this.layoutPassword = layoutPassword;
    this.layoutUsername = layoutUsername;
    this.loginScroll = loginScroll;
    this.passwordForm = passwordForm;
    this.tvLoginStatus = tvLoginStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because inflate would otherwise return parent
    // instead of the layout's root and bind would search the wrong tree. Here parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Labeled block: each break skips the return inside it and falls through to the error code
    // below, with id still set to the view that was not found.
    missingId: {
      id = R.id.backgroundPoster;
      // findChildViewById searches the views below rootView; null means no view there carries this
      // id.
      ImageView backgroundPoster = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPoster == null) {
        break missingId;
      }

      id = R.id.backgroundVideo;
      TextureView backgroundVideo = ViewBindings.findChildViewById(rootView, id);
      if (backgroundVideo == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnUseFingerprint;
      MaterialButton btnUseFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (btnUseFingerprint == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      TextInputEditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.layoutUsername;
      TextInputLayout layoutUsername = ViewBindings.findChildViewById(rootView, id);
      if (layoutUsername == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.passwordForm;
      LinearLayout passwordForm = ViewBindings.findChildViewById(rootView, id);
      if (passwordForm == null) {
        break missingId;
      }

      id = R.id.tvLoginStatus;
      TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginStatus == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. The cast throws ClassCastException if the
      // layout's root is not a FrameLayout.
      return new ActivityLoginBinding((FrameLayout) rootView, backgroundPoster, backgroundVideo,
          btnLogin, btnUseFingerprint, inputPassword, inputUsername, layoutPassword,
          layoutUsername, loginScroll, passwordForm, tvLoginStatus);
    }
    // Example: if inputPassword is absent, the first four lookups pass, id holds
    // R.id.inputPassword, and getResourceName turns it into a package:id/inputPassword style name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
