package com.elsavik.link.motion

import android.widget.Spinner

/** Reads the spinner's current selection. */
private class SpinnerValueProvider(private val spinner: Spinner) : () -> String {
    /**
     * Yields the selected item's text, not its position in the adapter.
     */
    override fun invoke(): String = spinner.selectedItem.toString()
}
