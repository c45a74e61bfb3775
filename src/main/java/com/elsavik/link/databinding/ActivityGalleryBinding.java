/*
 * Exposes the activity_gallery layout, rooted in a LinearLayout, as sixteen typed fields: four
 * ImageButtons, a LinearLayout, a HorizontalScrollView, a ChipGroup, an HourStripView, a
 * RecyclerView, a ProgressBar, a LinearProgressIndicator, four TextViews and status. status
 * differs from the rest: bind finds the view under its ID and passes it to
 * ViewReadStatusBinding.bind, storing that result instead of the view. Both inflate overloads
 * funnel into bind, and bind reaches the constructor only once every lookup has succeeded.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.fleet.ui.HourStripView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivityGalleryBinding implements ViewBinding {
    /**
     * Kept private; callers get it from getRoot, typed as LinearLayout to match the cast in bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final ImageButton btnNextDay;

    @NonNull
    public final ImageButton btnPickDate;

    @NonNull
    public final ImageButton btnPrevDay;

    @NonNull
    public final LinearLayout dayNav;

    @NonNull
    public final HorizontalScrollView filterBar;

    @NonNull
    public final ChipGroup filterChips;

    @NonNull
    public final HourStripView hours;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final ProgressBar progress;

    /**
     * Holds the object returned by ViewReadStatusBinding.bind for the view under R.id.status, not
     * the view itself.
     */
    @NonNull
    public final ViewReadStatusBinding status;

    @NonNull
    public final LinearProgressIndicator topProgress;

    @NonNull
    public final TextView tvDay;

    @NonNull
    public final TextView tvEmpty;

    @NonNull
    public final TextView tvSubtitle;

    @NonNull
    public final TextView tvTitle;

    /**
     * Parameter order matches the argument list in bind's return statement; status arrives already
     * bound.
     */
    private ActivityGalleryBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
            @NonNull ImageButton btnNextDay, @NonNull ImageButton btnPickDate,
            @NonNull ImageButton btnPrevDay, @NonNull LinearLayout dayNav,
            @NonNull HorizontalScrollView filterBar, @NonNull ChipGroup filterChips,
            @NonNull HourStripView hours, @NonNull RecyclerView list, @NonNull ProgressBar progress,
            @NonNull ViewReadStatusBinding status, @NonNull LinearProgressIndicator topProgress,
            @NonNull TextView tvDay, @NonNull TextView tvEmpty, @NonNull TextView tvSubtitle,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnNextDay = btnNextDay;
        this.btnPickDate = btnPickDate;
        this.btnPrevDay = btnPrevDay;
        this.dayNav = dayNav;
        this.filterBar = filterBar;
        this.filterChips = filterChips;
        this.hours = hours;
        this.list = list;
        this.progress = progress;
        this.status = status;
        this.topProgress = topProgress;
        this.tvDay = tvDay;
        this.tvEmpty = tvEmpty;
        this.tvSubtitle = tvSubtitle;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, leaving placement of the root to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false every time; the optional parent only lends layout params, and the
        // addView below does the attaching.
        View root = inflater.inflate(R.layout.activity_gallery, parent, false);
        // Requires a non-null parent when true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityGalleryBinding bind(@NonNull View rootView) {
        // Any missing view breaks out of the block so its ID can be reported.
        int id;
        // Lookups follow the alphabetical order of the field names, with status checked after
        // progress and before topProgress; the first null stops the block with id set to its ID.
        // If tvEmpty is the only missing view, thirteen lookups succeed and status is bound, then
        // tvEmpty's lookup returns null and the message names tvEmpty.
        missingId: {
            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnNextDay;
            ImageButton btnNextDay = ViewBindings.findChildViewById(rootView, id);
            if (btnNextDay == null) {
                break missingId;
            }

            id = R.id.btnPickDate;
            ImageButton btnPickDate = ViewBindings.findChildViewById(rootView, id);
            if (btnPickDate == null) {
                break missingId;
            }

            id = R.id.btnPrevDay;
            ImageButton btnPrevDay = ViewBindings.findChildViewById(rootView, id);
            if (btnPrevDay == null) {
                break missingId;
            }

            id = R.id.dayNav;
            LinearLayout dayNav = ViewBindings.findChildViewById(rootView, id);
            if (dayNav == null) {
                break missingId;
            }

            id = R.id.filterBar;
            HorizontalScrollView filterBar = ViewBindings.findChildViewById(rootView, id);
            if (filterBar == null) {
                break missingId;
            }

            id = R.id.filterChips;
            ChipGroup filterChips = ViewBindings.findChildViewById(rootView, id);
            if (filterChips == null) {
                break missingId;
            }

            id = R.id.hours;
            HourStripView hours = ViewBindings.findChildViewById(rootView, id);
            if (hours == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.status;
            // Found as a plain View, since only its ID is needed here; typed access comes from the
            // nested binding.
            View status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }
            // Called as soon as the status view is found, before topProgress and the text views
            // are looked up, so the nested binding is made even when a later lookup fails and it
            // is then discarded.
            ViewReadStatusBinding statusBinding = ViewReadStatusBinding.bind(status);

            id = R.id.topProgress;
            LinearProgressIndicator topProgress = ViewBindings.findChildViewById(rootView, id);
            if (topProgress == null) {
                break missingId;
            }

            id = R.id.tvDay;
            TextView tvDay = ViewBindings.findChildViewById(rootView, id);
            if (tvDay == null) {
                break missingId;
            }

            id = R.id.tvEmpty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            id = R.id.tvSubtitle;
            TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The nested binding, not the raw status view, goes to the constructor.
            return new ActivityGalleryBinding((LinearLayout) rootView, btnBack, btnNextDay,
                    btnPickDate, btnPrevDay, dayNav, filterBar, filterChips, hours, list, progress,
                    statusBinding, topProgress, tvDay, tvEmpty, tvSubtitle, tvTitle);
        }
        // Reports the view by resource name, such as "com.elsavik.link:id/status", rather than
        // by number.
        String missingId = rootView.getResources().getResourceName(id);
        // Also reached when the status view itself is absent, with id holding R.id.status;
        // anything thrown inside the nested bind propagates directly and does not pass through
        // here.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
