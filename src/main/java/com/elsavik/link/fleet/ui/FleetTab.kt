package com.elsavik.link.fleet.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.backend.LoginActivity
import com.elsavik.link.databinding.ViewEmptyBinding
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.util.AppLog
import kotlinx.coroutines.launch

/**
 * Shared behaviour for the fleet tabs: collect the shared snapshot and keep it
 * fresh while visible.
 */
abstract class FleetTab : Fragment() {

    /** Paint one tab's page from the shared snapshot. */
    protected abstract fun render(snapshot: FleetStore.Snapshot)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection is tied to the view, so it stops when the view is destroyed, not the
        // fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            // STARTED, not RESUMED: repaint while visible, stop while not.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An unauthorized snapshot never reaches render.
                FleetStore.state.collect { snap ->
                    if (snap.unauthorized) sendToLogin() else render(snap)
                }
            }
        }
    }

    /** Refresh a stale snapshot on resume. */
    override fun onResume() {
        super.onResume()
        if (FleetStore.isStale()) refresh("resumed with a stale snapshot")
    }

    /** A tab shown again with hide/show does not resume, so staleness is checked here too. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && FleetStore.isStale()) {
            refresh("shown with a stale snapshot")
        }
    }

    protected fun refresh(why: String) {
        // A detached fragment has no context, and the refresh is skipped.
        val ctx = context ?: return
        AppLog.d("Fleet", "${javaClass.simpleName}: refresh ($why, snapshot ${
            AppLog.elapsed(System.currentTimeMillis() - FleetStore.state.value.fetchedAt)} old)")
        // Launched in the view's scope, so the refresh is cancelled along with the view.
        viewLifecycleOwner.lifecycleScope.launch { FleetStore.refresh(ctx) }
    }

    /** Switches the home screen to the boxes tab. */
    protected fun openBoxes() {
        (activity as? HomeActivity)?.selectTab(R.id.nav_boxes)
    }

    protected fun showEmpty(
        empty: ViewEmptyBinding,
        show: Boolean,
        @StringRes title: Int,
        @StringRes hint: Int,
        @DrawableRes icon: Int,
        action: (() -> Unit)?,
    ) {
        empty.emptyRoot.isVisible = show
        // When hidden, the title, hint and icon keep whatever they showed last.
        if (!show) return
        empty.emptyTitle.setText(title)
        empty.emptyHint.setText(hint)
        empty.emptyIcon.setImageResource(icon)
        empty.emptyAction.isVisible = action != null
        // With a null action the button is hidden, and a click would do nothing.
        empty.emptyAction.setOnClickListener { action?.invoke() }
    }

    private fun sendToLogin() {
        val act = activity ?: return
        // The rejected session ends here, or the sign-in screen would take its holder straight back.
        BackendSession.close()
        // Cleared before leaving, so the next sign-in does not start from the old snapshot.
        FleetStore.clear()
        // NEW_TASK with CLEAR_TASK drops the whole task, so Back cannot return to the fleet
        // screens.
        act.startActivity(Intent(act, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        act.finish()
    }
}
