/*
 * Ties the activity_box_status layout to a binding whose root is a ScrollView and which exposes a
 * refresh button, a tile grid and four text views. inflate builds the views and passes them to
 * bind; bind finds each required child, throws if one is absent, and only then constructs the
 * object. The fields are final and set once, so a binding keeps pointing at the hierarchy it was
 * made from.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBoxStatusBinding implements ViewBinding {
    /**
     * Typed as ScrollView to match the cast in bind; getRoot returns it with that type so callers
     * need no cast.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnRefresh;

    @NonNull
    public final GridLayout tileGrid;

    @NonNull
    public final TextView tvIdentity;

    @NonNull
    public final TextView tvMode;

    @NonNull
    public final TextView tvStatusInfo;

    @NonNull
    public final TextView tvSurvey;

    private ActivityBoxStatusBinding(@NonNull ScrollView rootView, @NonNull Button btnRefresh,
            @NonNull GridLayout tileGrid, @NonNull TextView tvIdentity, @NonNull TextView tvMode,
            @NonNull TextView tvStatusInfo, @NonNull TextView tvSurvey) {
        this.rootView = rootView;
        this.btnRefresh = btnRefresh;
        this.tileGrid = tileGrid;
        this.tvIdentity = tvIdentity;
        this.tvMode = tvMode;
        this.tvStatusInfo = tvStatusInfo;
        this.tvSurvey = tvSurvey;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBoxStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBoxStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while always using false lets the inflater size the root for that
        // container without adding it; adding happens only on request, just below.
        View root = inflater.inflate(R.layout.activity_box_status, parent, false);
        // A true flag with a null parent ends in a NullPointerException from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBoxStatusBinding bind(@NonNull View rootView) {
        // Any missing view breaks out of the block so its ID can be reported.
        int id;
        // Lookups run in the order btnRefresh, tileGrid, tvIdentity, tvMode, tvStatusInfo,
        // tvSurvey; if both tvMode and tvSurvey were absent, the break happens at tvMode, so only
        // that one is named in the message.
        missingId: {
            id = R.id.btnRefresh;
            Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }

            id = R.id.tileGrid;
            GridLayout tileGrid = ViewBindings.findChildViewById(rootView, id);
            if (tileGrid == null) {
                break missingId;
            }

            id = R.id.tvIdentity;
            TextView tvIdentity = ViewBindings.findChildViewById(rootView, id);
            if (tvIdentity == null) {
                break missingId;
            }

            id = R.id.tvMode;
            TextView tvMode = ViewBindings.findChildViewById(rootView, id);
            if (tvMode == null) {
                break missingId;
            }

            id = R.id.tvStatusInfo;
            TextView tvStatusInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusInfo == null) {
                break missingId;
            }

            id = R.id.tvSurvey;
            TextView tvSurvey = ViewBindings.findChildViewById(rootView, id);
            if (tvSurvey == null) {
                break missingId;
            }

            // The root type is not checked until here: a root that is not a ScrollView passes
            // every lookup and then fails with a ClassCastException.
            return new ActivityBoxStatusBinding((ScrollView) rootView, btnRefresh, tileGrid,
                    tvIdentity, tvMode, tvStatusInfo, tvSurvey);
        }
        // Reports the view by resource name, such as "com.elsavik.link:id/tileGrid", rather than
        // by number.
        String missingId = rootView.getResources().getResourceName(id);
        // Failing by exception means callers never see a binding with a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
