package com.elsavik.link.motion

import android.widget.CheckBox

/** Encodes the indices of the checked boxes as a bitmask string. */
private class MotionBitmaskProvider(private val boxes: List<CheckBox>) : () -> String {
    /**
     * Boxes 0 and 2 checked give 1 + 4 = "5"; none gives "0".
     */
    override fun invoke(): String =
        boxes.indices.filter { boxes[it].isChecked }.sumOf { 1 shl it }.toString()
}
