/*
 * Wraps the views of the activity_box_hub layout so callers reach a disconnect button, five
 * section containers and three text views as typed fields instead of repeated lookups. Callers
 * either use inflate, which builds the hierarchy from the layout and then runs bind, or call bind
 * on a hierarchy they already have; both paths end in the private constructor. bind checks each
 * required view before any object is created, so a binding exists only when all nine views were
 * found and the root is a LinearLayout.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBoxHubBinding implements ViewBinding {
    /**
     * Root of the hierarchy; bind casts the passed view to LinearLayout, so a root of any other
     * type fails there with a ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnDisconnect;

    @NonNull
    public final LinearLayout sectionCommands;

    @NonNull
    public final LinearLayout sectionConfig;

    @NonNull
    public final LinearLayout sectionFraming;

    @NonNull
    public final LinearLayout sectionMotion;

    @NonNull
    public final LinearLayout sectionStatus;

    @NonNull
    public final TextView tvBoxIdentity;

    @NonNull
    public final TextView tvBoxName;

    @NonNull
    public final TextView tvConnectedAs;

    /**
     * Private so that bind is the only way in, and bind calls it only after every argument has
     * been checked for null.
     */
    private ActivityBoxHubBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnDisconnect, @NonNull LinearLayout sectionCommands,
            @NonNull LinearLayout sectionConfig, @NonNull LinearLayout sectionFraming,
            @NonNull LinearLayout sectionMotion, @NonNull LinearLayout sectionStatus,
            @NonNull TextView tvBoxIdentity, @NonNull TextView tvBoxName,
            @NonNull TextView tvConnectedAs) {
        this.rootView = rootView;
        this.btnDisconnect = btnDisconnect;
        this.sectionCommands = sectionCommands;
        this.sectionConfig = sectionConfig;
        this.sectionFraming = sectionFraming;
        this.sectionMotion = sectionMotion;
        this.sectionStatus = sectionStatus;
        this.tvBoxIdentity = tvBoxIdentity;
        this.tvBoxName = tvBoxName;
        this.tvConnectedAs = tvConnectedAs;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for the three-argument form with no parent and no attaching, so the root comes
     * back detached and the caller decides where it goes.
     */
    @NonNull
    public static ActivityBoxHubBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBoxHubBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach; a non-null parent is still passed so it can
        // supply layout params for the root, and attaching is done by hand below.
        View root = inflater.inflate(R.layout.activity_box_hub, parent, false);
        // When attachToParent is true the parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing view throws with the root already added to the
        // parent.
        return bind(root);
    }

    @NonNull
    public static ActivityBoxHubBinding bind(@NonNull View rootView) {
        // Any missing view breaks out of the block so its ID can be reported.
        int id;
        // Views are looked up in a fixed order and the first null ends the search, so later views
        // are never looked up. For example, if sectionFraming is absent, btnDisconnect,
        // sectionCommands and sectionConfig are found, id is set to R.id.sectionFraming, that
        // lookup yields null, and the break leaves id holding that value for the message below.
        missingId: {
            // id is set before each lookup rather than after, which lets the code after the block
            // know which view failed.
            id = R.id.btnDisconnect;
            Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }

            id = R.id.sectionCommands;
            LinearLayout sectionCommands = ViewBindings.findChildViewById(rootView, id);
            if (sectionCommands == null) {
                break missingId;
            }

            id = R.id.sectionConfig;
            LinearLayout sectionConfig = ViewBindings.findChildViewById(rootView, id);
            if (sectionConfig == null) {
                break missingId;
            }

            id = R.id.sectionFraming;
            LinearLayout sectionFraming = ViewBindings.findChildViewById(rootView, id);
            if (sectionFraming == null) {
                break missingId;
            }

            id = R.id.sectionMotion;
            LinearLayout sectionMotion = ViewBindings.findChildViewById(rootView, id);
            if (sectionMotion == null) {
                break missingId;
            }

            id = R.id.sectionStatus;
            LinearLayout sectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (sectionStatus == null) {
                break missingId;
            }

            id = R.id.tvBoxIdentity;
            TextView tvBoxIdentity = ViewBindings.findChildViewById(rootView, id);
            if (tvBoxIdentity == null) {
                break missingId;
            }

            id = R.id.tvBoxName;
            TextView tvBoxName = ViewBindings.findChildViewById(rootView, id);
            if (tvBoxName == null) {
                break missingId;
            }

            id = R.id.tvConnectedAs;
            TextView tvConnectedAs = ViewBindings.findChildViewById(rootView, id);
            if (tvConnectedAs == null) {
                break missingId;
            }

            return new ActivityBoxHubBinding((LinearLayout) rootView, btnDisconnect,
                    sectionCommands, sectionConfig, sectionFraming, sectionMotion, sectionStatus,
                    tvBoxIdentity, tvBoxName, tvConnectedAs);
        }
        // getResourceName gives the full name, for example "com.elsavik.link:id/tvBoxName", so
        // the message names the view rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding escapes: the method either returns a complete object or throws.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
