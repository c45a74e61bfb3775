package com.elsavik.link.box.ui

import com.elsavik.link.box.FileReading

internal object BoxFilesActivityReadingText : (FileReading.Row) -> CharSequence {
    /**
     * Two spaces per depth level, so a depth-2 section "power" renders as "    POWER".
     */
    override fun invoke(row: FileReading.Row): CharSequence = when (row) {
        is FileReading.Row.Section -> "  ".repeat(row.depth) + row.title.uppercase()
        is FileReading.Row.Field -> "  ".repeat(row.depth) + row.label + ": " + row.value
    }
}
