/*
 * Binds the activity_home layout: a LinearLayout root holding a BottomNavigationView and a
 * FragmentContainerView, both required. inflate creates the hierarchy and passes it to bind, which
 * finds both children, throws if either is absent, and then builds the binding.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityHomeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNav;

    @NonNull
    public final FragmentContainerView tabHost;

    private ActivityHomeBinding(@NonNull LinearLayout rootView,
            @NonNull BottomNavigationView bottomNav, @NonNull FragmentContainerView tabHost) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.tabHost = tabHost;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached even when a parent is given; the parent only shapes its
        // layout params, and addView below attaches it when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHomeBinding bind(@NonNull View rootView) {
        // Any missing view breaks out of the block so its ID can be reported.
        int id;
        // bottomNav is checked first, so if both are missing the message names bottomNav.
        missingId: {
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }

            id = R.id.tabHost;
            FragmentContainerView tabHost = ViewBindings.findChildViewById(rootView, id);
            if (tabHost == null) {
                break missingId;
            }

            // Because the cast comes last, a root that is not a LinearLayout fails with
            // ClassCastException only after both children are found.
            return new ActivityHomeBinding((LinearLayout) rootView, bottomNav, tabHost);
        }
        // getResourceName turns the int ID into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
