/*
 * Turns each AppUpdater state into at most one dialog or a toast over the given activity, and also
 * gives the text and highlight for the update row. attach collects AppUpdater.state while the
 * activity is resumed and passes each value to render. onRowTapped reads the current value and
 * either starts a check or shows what that state needs. The companion's flags (asked, following,
 * quiet) and the invited set decide whether render shows anything, and they outlive this instance.
 * show keeps a single dialog open and records its Kind, which closeIf and the show methods compare
 * against.
 */
package com.elsavik.link.update

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.fleet.Ago
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.HttpTrace
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.launch

/**
 * Shows the app-update state of [AppUpdater] as dialogs and toasts over the activity.
 *
 * Most of the class decides when NOT to show something: dialogs appear only when the user
 * asked for them or is following an update that he started.
 */
class UpdatePrompt(private val activity: AppCompatActivity) {

    /**
     * Records which dialog is open, so a state change closes only the kinds it replaces and a
     * repeated state does not rebuild a dialog already on screen.
     */
    private enum class Kind { INVITE, DOWNLOAD, INSTALL, PERMISSION, FAILURE, INCOMPATIBLE }

    /**
     * The one open dialog, set by show and cleared by its dismiss listener only while it is still
     * current.
     */
    private var dialog: AlertDialog? = null
    private var kind: Kind? = null
    /**
     * These point into the view that progressView built for the DOWNLOAD or INSTALL dialog. They
     * are nulled when that dialog is dismissed, so later progress updates become no-ops.
     */
    private var progressText: TextView? = null
    private var progressBar: LinearProgressIndicator? = null

    /** Renders every update state while the activity is resumed. */
    fun attach() {
        // lifecycleScope ends this coroutine when the activity is destroyed. repeatOnLifecycle
        // stops collecting on pause and starts again on each resume, so render only runs while the
        // activity is in front.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                AppUpdater.state.collect { render(it) }
            }
        }
    }

    /** Shows the notice after a finished update and runs the check if it is due. */
    fun onResume() {
        // A non-null result is formatted into the update_done toast; null shows nothing.
        AppUpdater.consumeUpdatedNotice()?.let { toast(activity.getString(R.string.update_done, it)) }
        // No asked flag is set here, so an UpToDate or CheckFailed result from this check renders
        // without a toast.
        AppUpdater.checkIfDue(activity)
    }

    /** Only closes the dialog; the update itself carries on in AppUpdater. */
    fun onDestroy() { dialog?.dismiss() }

    /** The update row was tapped: check, or show what the current state needs. */
    fun onRowTapped() {
        // Reads the current value directly, so a tap acts on the state as it is at that moment
        // rather than waiting for the next emission.
        when (val s = AppUpdater.state.value) {
            is AppUpdater.State.Idle, is AppUpdater.State.UpToDate, is AppUpdater.State.CheckFailed -> {
                // Setting asked before the check lets its result show a message even when render
                // would otherwise stay silent, for example for a snoozed version.
                asked = true
                AppLog.i(LOG, "tap 'App update': check")
                AppUpdater.check(activity, "asked")
            }
            // A check is already running, so only mark asked; the running check's result will then
            // be shown instead of starting a second one.
            AppUpdater.State.Checking -> asked = true
            is AppUpdater.State.Available -> invite(s.manifest)
            is AppUpdater.State.Incompatible -> explainIncompatible(s.manifest)
            is AppUpdater.State.Downloading -> { following = true; quiet = false; render(s) }
            is AppUpdater.State.ReadyToInstall -> { following = true; render(s) }
            is AppUpdater.State.AwaitingConfirmation -> render(s)
            is AppUpdater.State.Installing -> { following = true; quiet = false; render(s) }
            is AppUpdater.State.Failed ->
                if (s.cancelled) invite(s.manifest) else { following = true; showFailure(s) }
        }
    }

    /**
     * Called for every emitted state and directly from onRowTapped, so the same state can arrive
     * more than once; most branches check kind or the flags before opening anything.
     */
    private fun render(s: AppUpdater.State) {
        when (s) {
            AppUpdater.State.Idle, AppUpdater.State.Checking -> Unit

            is AppUpdater.State.UpToDate ->
                if (consumeAsked()) toast(activity.getString(R.string.update_up_to_date, AppUpdater.installedVersionName(activity)))

            is AppUpdater.State.CheckFailed ->
                if (consumeAsked()) toast(activity.getString(R.string.update_check_failed, s.reason))

            is AppUpdater.State.Available -> {
                // Invite when the user asked, or once per version that is not snoozed.
                closeIf(Kind.DOWNLOAD, Kind.INSTALL, Kind.PERMISSION, Kind.FAILURE)
                // consumeAsked runs first and clears the flag; if it was true, the rest is
                // skipped. Otherwise, for versionCode 42 not snoozed, the first Available adds 42
                // and invites, and later Available states for 42 find add returning false and stay
                // silent. A snoozed version never reaches add.
                if (consumeAsked() || (!AppUpdater.isSnoozed(s.manifest) && invited.add(s.manifest.versionCode))) {
                    invite(s.manifest)
                }
            }

            // Explained only when the user asked or was following the update.
            is AppUpdater.State.Incompatible -> {
                // The download cannot go on for an incompatible update, so its dialog closes
                // whether or not an explanation follows.
                closeIf(Kind.DOWNLOAD)
                // Clearing following keeps later states from reopening dialogs for this update.
                if (consumeAsked() || following) { following = false; explainIncompatible(s.manifest) }
            }

            is AppUpdater.State.Downloading ->
                if (following && !quiet) showDownload(s)

            is AppUpdater.State.ReadyToInstall -> {
                // Without following, a finished download only changes the row; tapping the row
                // sets following and calls render again.
                if (!following) return
                // The permission is checked each time this branch runs, so a later run after the
                // user granted it closes the permission dialog and installs.
                if (AppUpdater.canInstall(activity)) {
                    closeIf(Kind.PERMISSION)
                    AppUpdater.install(activity, s.manifest, s.apk)
                } else {
                    // askPermission returns early if its dialog is already open, so repeated
                    // states do not stack dialogs.
                    askPermission(s)
                }
            }

            is AppUpdater.State.AwaitingConfirmation -> launchConfirmation(s)

            is AppUpdater.State.Installing ->
                if (following && !quiet) showInstall(s)

            is AppUpdater.State.Failed -> {
                // Both cancel and failure end the progress dialogs. showFailure replaces whatever
                // else is open through show.
                closeIf(Kind.DOWNLOAD, Kind.INSTALL)
                if (s.cancelled) {
                    following = false
                    // Confirm the cancellation, then offer the update again.
                    toast(activity.getString(R.string.update_cancelled))
                    // Moving back to Available updates the row and runs the Available branch,
                    // which invites only under its own conditions.
                    AppUpdater.backToAvailable(s.manifest)
                } else if (following) {
                    // A failure the user was not following appears only in the row, through
                    // rowText and rowNeedsAttention.
                    showFailure(s)
                }
            }
        }
    }

    // Messages.

    private fun invite(m: UpdateManifest) {
        // The message has the new and installed versions, then a notes paragraph only when notes
        // is non-null, then the download size formatted by HttpTrace.bytes.
        val body = buildString {
            append(activity.getString(R.string.update_invite_message, m.version, AppUpdater.installedVersionName(activity)))
            m.notes?.let { append("\n\n").append(activity.getString(R.string.update_invite_notes, it)) }
            append("\n\n").append(activity.getString(R.string.update_invite_how, HttpTrace.bytes(m.size)))
        }
        AppLog.i(LOG, "invitation shown for ${m.version}")
        // Opening the invite replaces any open dialog. Later snoozes this manifest, which the
        // Available branch checks before inviting on its own again.
        show(
            Kind.INVITE,
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_invite_title)
                .setMessage(body)
                .setPositiveButton(R.string.update_now) { _, _ -> start(m) }
                .setNegativeButton(R.string.update_later) { _, _ -> AppUpdater.snooze(m) },
        )
    }

    /**
     * Shared by Update now and Retry. Clearing quiet before the download means the first
     * Downloading state opens the progress dialog again, even if the user hid an earlier one.
     */
    private fun start(m: UpdateManifest) {
        AppLog.i(LOG, "tap 'Update now': ${m.version}")
        following = true
        quiet = false
        AppUpdater.download(activity, m)
    }

    private fun showDownload(s: AppUpdater.State.Downloading) {
        // The dialog is built once per download; later Downloading states only move the bar and
        // the text below.
        if (kind != Kind.DOWNLOAD) {
            show(
                Kind.DOWNLOAD,
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.update_downloading_title, s.manifest.version))
                    .setView(progressView())
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        AppLog.i(LOG, "tap 'Cancel' during the download")
                        // following is cleared before cancelDownload, so the states that follow
                        // open no dialogs. The cancelled Failed branch still toasts, because it
                        // does not check following.
                        following = false
                        AppUpdater.cancelDownload()
                    }
                    .setNeutralButton(R.string.update_hide) { _, _ -> quiet = true }
                    .setCancelable(false),
            )
        }
        // progressBar is null once the progress dialog is dismissed, for example by Hide, so the
        // update is skipped.
        progressBar?.let {
            it.isIndeterminate = false
            // The percent is bytes*100/size, truncated and then clamped. For example, 3,500,000 of
            // 10,000,000 bytes gives 350,000,000/10,000,000 = 35. Multiplying first keeps integer
            // division from dropping to 0, and the clamp holds the bar at 100 if more bytes than
            // the manifest size were counted.
            it.setProgressCompat((s.bytes * 100 / s.manifest.size).toInt().coerceIn(0, 100), true)
            progressText?.text = activity.getString(
                R.string.update_downloading_progress,
                HttpTrace.bytes(s.bytes), HttpTrace.bytes(s.manifest.size),
            )
        }
    }

    /** Waits for Android to finish the install, with a button to start it again. */
    private fun showInstall(s: AppUpdater.State.Installing) {
        // Repeated Installing states keep the open dialog and its indeterminate bar.
        if (kind == Kind.INSTALL) return
        show(
            Kind.INSTALL,
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_installing_title, s.manifest.version))
                .setView(progressView().also {
                    // progressView has just stored the new views, so these calls reach the bar and
                    // text of this dialog.
                    progressBar?.isIndeterminate = true
                    progressText?.setText(R.string.update_installing_message)
                })
                .setNegativeButton(R.string.update_close) { _, _ -> quiet = true }
                .setNeutralButton(R.string.update_try_again) { _, _ ->
                    AppLog.i(LOG, "tap 'Try again' while waiting for Android")
                    // Try again calls install again with the same manifest and apk from this
                    // state.
                    AppUpdater.install(activity, s.manifest, s.apk)
                }
                .setCancelable(false),
        )
    }

    private fun askPermission(s: AppUpdater.State.ReadyToInstall) {
        // Repeated ReadyToInstall states while the permission dialog is open change nothing.
        if (kind == Kind.PERMISSION) return
        closeIf(Kind.DOWNLOAD)     // The download is done; its dialog is no longer needed.
        show(
            Kind.PERMISSION,
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_permission_title)
                .setMessage(R.string.update_permission_message)
                .setPositiveButton(R.string.update_permission_open) { _, _ ->
                    AppLog.i(LOG, "tap 'Open settings': install permission")
                    // The package-specific unknown-sources screen is tried first, then the app
                    // details screen.
                    val candidates = listOf(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                    // none stops at the first startActivity that does not throw, so at most one
                    // screen opens. If the first throws and the second opens, none sees false then
                    // true, returns false, and no toast appears. Only when both throw does the
                    // manual-steps toast appear.
                    if (candidates.none { intent ->
                            try { activity.startActivity(intent); true }
                            catch (e: ActivityNotFoundException) { false }
                        }
                    ) {
                        // No settings screen could be opened.
                        AppLog.w(LOG, "no settings screen for the install permission on this phone")
                        toast(activity.getString(R.string.update_permission_manual))
                    }
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    AppLog.i(LOG, "install permission refused")
                    // Refusing drops following and returns to Available, so the row offers the
                    // update again.
                    following = false
                    AppUpdater.backToAvailable(s.manifest)
                }
                .setCancelable(false),
        )
    }

    /** Opens Android's install confirmation screen and reports whether that worked. */
    private fun launchConfirmation(s: AppUpdater.State.AwaitingConfirmation) {
        try {
            // This runs whether or not the user is following, and again each time this state is
            // rendered.
            activity.startActivity(s.confirm)
            // Reported only after startActivity returned without throwing; otherwise the error
            // message goes to confirmationCouldNotOpen.
            AppUpdater.confirmationLaunched(s)
        } catch (e: ActivityNotFoundException) {
            AppLog.w(LOG, "Android's confirmation screen could not be opened: ${e.message}")
            AppUpdater.confirmationCouldNotOpen(e.message)
        }
    }

    /**
     * There is no kind check here: each call builds a new failure dialog, which replaces any open
     * one.
     */
    private fun showFailure(s: AppUpdater.State.Failed) {
        show(
            Kind.FAILURE,
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_failed_title)
                .setMessage(activity.getString(R.string.update_failed_message, s.manifest.version, s.reason))
                .setPositiveButton(R.string.update_retry) { _, _ -> start(s.manifest) }
                .setNegativeButton(R.string.update_close) { _, _ ->
                    following = false
                    // Closing gives up on this attempt; returning to Available keeps the update
                    // offered in the row.
                    AppUpdater.backToAvailable(s.manifest)
                }
                .setCancelable(false),
        )
    }

    /** Explains that the update is incompatible and offers to copy the install page link. */
    private fun explainIncompatible(m: UpdateManifest) {
        // page is read once and used in both the message and the copied clip, so both show the
        // same address.
        val page = AppUpdater.installPageUrl(activity)
        show(
            Kind.INCOMPATIBLE,
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_incompatible_title)
                .setMessage(activity.getString(R.string.update_incompatible_message, m.version, page))
                .setPositiveButton(R.string.update_copy_link) { _, _ ->
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("DVB Link", page))
                    toast(activity.getString(R.string.update_link_copied))
                }
                .setNegativeButton(R.string.update_close, null),
        )
    }

    /** A text line above a progress bar. */
    private fun progressView(): LinearLayout {
        // This is 20 dp in pixels; half of it is the top padding and the gap above the bar. At
        // density 2.0, pad is 40 px and the halves are 20 px.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val text = TextView(activity).also {
            it.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
            it.setTextSize(14f)
        }
        val bar = LinearProgressIndicator(activity).also {
            it.setIndicatorColor(ContextCompat.getColor(activity, R.color.accent))
            it.trackColor = ContextCompat.getColor(activity, R.color.ui_outline)
            // max 100 matches the clamped percentage computed in showDownload.
            it.max = 100
        }
        // Stored for showDownload and showInstall to update; they stay valid until this dialog's
        // dismiss listener clears them.
        progressText = text
        progressBar = bar
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(text)
            addView(
                bar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = pad / 2 },
            )
        }
    }

    private fun show(k: Kind, builder: AlertDialog.Builder) {
        val old = dialog
        // Clearing dialog before dismissing the old one makes the old listener's identity check
        // fail. That way it does not wipe kind or the progress views that progressView just set
        // for the new dialog.
        dialog = null
        old?.dismiss()
        val created = builder.create()
        // Only the dialog that is still current resets the shared fields when it goes away,
        // whether by a button, dismiss, or onDestroy.
        created.setOnDismissListener {
            if (dialog === created) {
                dialog = null
                kind = null
                progressText = null
                progressBar = null
            }
        }
        dialog = created
        kind = k
        created.show()
    }

    private fun closeIf(vararg which: Kind) {
        // kind in which is false when kind is null, so nothing happens when no dialog is open.
        if (kind in which) dialog?.dismiss()
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * The flags live in the companion, so they survive the activity being recreated and are shared
     * by every UpdatePrompt.
     */
    companion object {
        private const val LOG = "Update"

        /** The user asked for a check; the next result consumes it. */
        @Volatile private var asked = false

        /** The user started or is following the current update. */
        @Volatile private var following = false

        /** The user hid the progress dialog. */
        @Volatile private var quiet = false

        /** Version codes already offered, so each version is invited only once. */
        private val invited = LinkedHashSet<Long>()

        /** Returns the asked flag and clears it. */
        private fun consumeAsked(): Boolean {
            // Read and reset happen as two separate steps; each result consumes one request.
            val was = asked
            asked = false
            return was
        }

        /** The text of the update row for the given state. */
        fun rowText(context: Context, s: AppUpdater.State): String = when (s) {
            // Every state maps to exactly one string. UpToDate adds the installed version and how
            // long ago checkedAt was, and the failure states add their reason.
            AppUpdater.State.Idle -> context.getString(R.string.update_row_idle)
            AppUpdater.State.Checking -> context.getString(R.string.update_row_checking)
            is AppUpdater.State.UpToDate -> context.getString(
                R.string.update_row_up_to_date,
                AppUpdater.installedVersionName(context), Ago.text(context, s.checkedAt),
            )
            is AppUpdater.State.CheckFailed -> context.getString(R.string.update_row_check_failed, s.reason)
            is AppUpdater.State.Available -> context.getString(R.string.update_row_available, s.manifest.version)
            is AppUpdater.State.Incompatible -> context.getString(R.string.update_row_incompatible, s.manifest.version)
            is AppUpdater.State.Downloading -> context.getString(
                R.string.update_row_downloading,
                s.manifest.version, HttpTrace.bytes(s.bytes), HttpTrace.bytes(s.manifest.size),
            )
            is AppUpdater.State.ReadyToInstall -> context.getString(R.string.update_row_ready, s.manifest.version)
            is AppUpdater.State.AwaitingConfirmation -> context.getString(R.string.update_row_confirm, s.manifest.version)
            is AppUpdater.State.Installing -> context.getString(R.string.update_row_installing, s.manifest.version)
            is AppUpdater.State.Failed -> context.getString(R.string.update_row_failed, s.manifest.version, s.reason)
        }

        /** Whether the update row should be highlighted. */
        fun rowNeedsAttention(s: AppUpdater.State): Boolean = when (s) {
            is AppUpdater.State.Available,
            is AppUpdater.State.ReadyToInstall,
            is AppUpdater.State.AwaitingConfirmation -> true
            // A cancelled download needs no attention.
            is AppUpdater.State.Failed -> !s.cancelled
            else -> false
        }
    }
}
