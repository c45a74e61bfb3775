package com.elsavik.link.fleet.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.elsavik.link.R
import com.elsavik.link.databinding.ActivityHomeBinding
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.update.UpdatePrompt
import com.elsavik.link.util.ScreenTrace

/**
 * The shell: a persistent bottom navigation over the three top-level
 * sections — boxes, events, and more.
 *
 * The three tabs are kept as fragments in one container (show/hide, never
 * destroy) so each section keeps its state while the user switches around.
 *
 * Update-prompting runs here, once, for every section.
 */
class HomeActivity : SecureActivity() {

    private lateinit var binding: ActivityHomeBinding

    /** Update prompting, attached once for the whole shell. */
    val updatePrompt = UpdatePrompt(this)
    /**
     * The map keeps insertion order. It maps menu ids to fragment tags, and its values are every
     * section that may need hiding.
     */
    private val tabs = linkedMapOf(
        R.id.nav_boxes to TAG_BOXES,
        R.id.nav_events to TAG_EVENTS,
        R.id.nav_more to TAG_MORE,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.bottomNav.setOnItemSelectedListener { item ->
            show(item.itemId)
            true
        }
        // With a reselect listener set, tapping the current tab does not fire the selected
        // listener, so no repeat transaction runs.
        binding.bottomNav.setOnItemReselectedListener { /* already there */ }

        updatePrompt.attach()

        // On recreation the fragment manager restores the sections and their hidden state, so a
        // tab is chosen only on a fresh start.
        if (savedInstanceState == null) {
            // The caller may ask for a specific tab; Boxes otherwise.
            val wanted = intent.getIntExtra(EXTRA_TAB, R.id.nav_boxes)
            // Selecting a different item runs the listener, which shows it; the already-selected
            // item does not, so it is shown here.
            if (wanted == binding.bottomNav.selectedItemId) show(wanted)
            binding.bottomNav.selectedItemId = wanted
        }
    }

    override fun onResume() {
        super.onResume()
        // A finishing activity skips the prompt.
        if (!isFinishing) updatePrompt.onResume()
    }

    override fun onDestroy() {
        updatePrompt.onDestroy()
        super.onDestroy()
    }

    // ── tabs ────────────────────────────────────────────────────────────

    /** Show one section, creating it on first visit and hiding the rest. */
    private fun show(itemId: Int) {
        // An id not in the map, such as an unexpected EXTRA_TAB value, returns here and leaves the
        // visible fragments as they are.
        val tag = tabs[itemId] ?: return
        // Record which shell tab is on screen.
        ScreenTrace.tab(this, tag)
        val tx = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
        // Every existing section except the target is hidden rather than removed, so its view and
        // state survive the switch.
        for (other in tabs.values) {
            val f = supportFragmentManager.findFragmentByTag(other)
            if (f != null && other != tag) tx.hide(f)
        }
        val f = supportFragmentManager.findFragmentByTag(tag)
        // The first visit adds the section under its tag, and later visits only show it. A section
        // is never recreated while the activity lives.
        if (f == null) tx.add(R.id.tabHost, create(tag), tag) else tx.show(f)
        tx.commit()
    }

    /**
     * Any tag other than boxes or events yields the More section.
     */
    private fun create(tag: String): Fragment = when (tag) {
        TAG_BOXES -> BoxesFragment()
        TAG_EVENTS -> EventsFragment()
        else -> MoreFragment()
    }

    /** Switches the bottom navigation to [itemId]. */
    fun selectTab(itemId: Int) { binding.bottomNav.selectedItemId = itemId }

    companion object {
        /** Which tab to open. See [R.id.nav_boxes] etc. */
        const val EXTRA_TAB = "tab"
        private const val TAG_BOXES = "boxes"
        private const val TAG_EVENTS = "events"
        private const val TAG_MORE = "more"
    }
}
