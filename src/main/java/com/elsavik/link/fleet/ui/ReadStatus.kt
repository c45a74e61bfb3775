package com.elsavik.link.fleet.ui

import android.view.View
import com.elsavik.link.databinding.ViewReadStatusBinding

/** The reading-status overlay — the fetch's live message plus a determinate / indeterminate bar. */
object ReadStatus {
    /** [total] > 0 gives a determinate bar; otherwise the marquee spins. */
    fun show(b: ViewReadStatusBinding, text: String, done: Int, total: Int) {
        b.statusRow.visibility = View.VISIBLE
        b.tvStatus.text = text
        if (total > 0) {
            b.statusBar.isIndeterminate = false
            // Integer percent, so 3 of 8 gives 37. A done value above total or below zero is
            // clamped to 0..100.
            b.statusBar.setProgressCompat((done * 100 / total).coerceIn(0, 100), true)
        } else if (!b.statusBar.isIndeterminate) {
            // Switch to indeterminate while the bar is hidden, then show it again.
            b.statusBar.visibility = View.INVISIBLE
            b.statusBar.isIndeterminate = true
            b.statusBar.visibility = View.VISIBLE
        }
    }

    fun hide(b: ViewReadStatusBinding) {
        // GONE rather than INVISIBLE, so the row gives up its layout space.
        b.statusRow.visibility = View.GONE
    }
}
