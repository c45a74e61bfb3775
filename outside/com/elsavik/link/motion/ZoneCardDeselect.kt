package com.elsavik.link.motion

/**
 * A no-argument action that calls deselect on the editor.
 */
internal class ZoneCardDeselect(private val editor: ZoneEditorView) : () -> Unit {
    override fun invoke() = editor.deselect()
}
