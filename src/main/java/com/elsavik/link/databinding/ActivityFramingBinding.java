/*
 * Gives typed access to the fifteen named views of the activity_framing layout under a FrameLayout
 * root: an image view with an overlay view, a progress bar, three containers, a plain button,
 * three MaterialButtons and five text views. inflate creates the hierarchy, optionally adds it to
 * a parent, and hands it to bind, which resolves every child by ID before the constructor runs. A
 * failed lookup stops bind with an exception, so an instance never holds a null field. The class
 * keeps no state beyond these references.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.boxlink.ui.FramingOverlayView;
import com.google.android.material.button.MaterialButton;

public final class ActivityFramingBinding implements ViewBinding {
    /**
     * Not public, unlike the child fields; getRoot is the only accessor, returning it as a
     * FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar barSharpness;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final Button btnCaptureRef;

    @NonNull
    public final MaterialButton btnCloseFraming;

    @NonNull
    public final MaterialButton btnZoomIn;

    @NonNull
    public final MaterialButton btnZoomOut;

    @NonNull
    public final ImageView frameView;

    @NonNull
    public final FramingOverlayView overlay;

    @NonNull
    public final LinearLayout readings;

    @NonNull
    public final TextView tvExposure;

    @NonNull
    public final TextView tvFramingStatus;

    @NonNull
    public final TextView tvLevel;

    @NonNull
    public final TextView tvSharpness;

    @NonNull
    public final TextView tvZoom;

    @NonNull
    public final LinearLayout zoomBar;

    /**
     * Takes the views in the same order bind finds them, root first; with sixteen parameters of
     * repeated types such as MaterialButton and TextView, swapping two arguments would still
     * compile, so bind's return statement must follow this exact order.
     */
    private ActivityFramingBinding(@NonNull FrameLayout rootView,
            @NonNull ProgressBar barSharpness, @NonNull LinearLayout bottomBar,
            @NonNull Button btnCaptureRef, @NonNull MaterialButton btnCloseFraming,
            @NonNull MaterialButton btnZoomIn, @NonNull MaterialButton btnZoomOut,
            @NonNull ImageView frameView, @NonNull FramingOverlayView overlay,
            @NonNull LinearLayout readings, @NonNull TextView tvExposure,
            @NonNull TextView tvFramingStatus, @NonNull TextView tvLevel,
            @NonNull TextView tvSharpness, @NonNull TextView tvZoom,
            @NonNull LinearLayout zoomBar) {
        this.rootView = rootView;
        this.barSharpness = barSharpness;
        this.bottomBar = bottomBar;
        this.btnCaptureRef = btnCaptureRef;
        this.btnCloseFraming = btnCloseFraming;
        this.btnZoomIn = btnZoomIn;
        this.btnZoomOut = btnZoomOut;
        this.frameView = frameView;
        this.overlay = overlay;
        this.readings = readings;
        this.tvExposure = tvExposure;
        this.tvFramingStatus = tvFramingStatus;
        this.tvLevel = tvLevel;
        this.tvSharpness = tvSharpness;
        this.tvZoom = tvZoom;
        this.zoomBar = zoomBar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFramingBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as calling the longer form with a null parent and false, so the root is returned
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFramingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches on its own; the parent, when given, only informs the root's
        // layout params.
        View root = inflater.inflate(R.layout.activity_framing, parent, false);
        // parent must be non-null whenever this flag is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFramingBinding bind(@NonNull View rootView) {
        // Any missing view breaks out of the block so its ID can be reported.
        int id;
        // Fifteen lookups, one per field, each followed by a null check that leaves the block; id
        // is always set to the ID about to be searched, so after a break it names the first view
        // not found. For example, with only zoomBar missing, fourteen lookups succeed, id becomes
        // R.id.zoomBar, its lookup returns null, and the message names zoomBar.
        missingId: {
            id = R.id.barSharpness;
            ProgressBar barSharpness = ViewBindings.findChildViewById(rootView, id);
            if (barSharpness == null) {
                break missingId;
            }

            id = R.id.bottomBar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btnCaptureRef;
            Button btnCaptureRef = ViewBindings.findChildViewById(rootView, id);
            if (btnCaptureRef == null) {
                break missingId;
            }

            id = R.id.btnCloseFraming;
            MaterialButton btnCloseFraming = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseFraming == null) {
                break missingId;
            }

            id = R.id.btnZoomIn;
            MaterialButton btnZoomIn = ViewBindings.findChildViewById(rootView, id);
            if (btnZoomIn == null) {
                break missingId;
            }

            id = R.id.btnZoomOut;
            MaterialButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
            if (btnZoomOut == null) {
                break missingId;
            }

            id = R.id.frameView;
            ImageView frameView = ViewBindings.findChildViewById(rootView, id);
            if (frameView == null) {
                break missingId;
            }

            id = R.id.overlay;
            // The generic lookup result is cast to FramingOverlayView on assignment, so a view of
            // another class under this ID throws ClassCastException here instead of reaching the
            // break.
            FramingOverlayView overlay = ViewBindings.findChildViewById(rootView, id);
            if (overlay == null) {
                break missingId;
            }

            id = R.id.readings;
            LinearLayout readings = ViewBindings.findChildViewById(rootView, id);
            if (readings == null) {
                break missingId;
            }

            id = R.id.tvExposure;
            TextView tvExposure = ViewBindings.findChildViewById(rootView, id);
            if (tvExposure == null) {
                break missingId;
            }

            id = R.id.tvFramingStatus;
            TextView tvFramingStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvFramingStatus == null) {
                break missingId;
            }

            id = R.id.tvLevel;
            TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
            if (tvLevel == null) {
                break missingId;
            }

            id = R.id.tvSharpness;
            TextView tvSharpness = ViewBindings.findChildViewById(rootView, id);
            if (tvSharpness == null) {
                break missingId;
            }

            id = R.id.tvZoom;
            TextView tvZoom = ViewBindings.findChildViewById(rootView, id);
            if (tvZoom == null) {
                break missingId;
            }

            id = R.id.zoomBar;
            LinearLayout zoomBar = ViewBindings.findChildViewById(rootView, id);
            if (zoomBar == null) {
                break missingId;
            }

            // The FrameLayout cast is the last check; every child has already been found by this
            // point.
            return new ActivityFramingBinding((FrameLayout) rootView, barSharpness, bottomBar,
                    btnCaptureRef, btnCloseFraming, btnZoomIn, btnZoomOut, frameView, overlay,
                    readings, tvExposure, tvFramingStatus, tvLevel, tvSharpness, tvZoom, zoomBar);
        }
        // Builds the message from the resource name, for example "com.elsavik.link:id/zoomBar",
        // so the absent view can be found in the layout.
        String missingId = rootView.getResources().getResourceName(id);
        // Neither bind nor inflate catches this, so it reaches whoever called them.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
