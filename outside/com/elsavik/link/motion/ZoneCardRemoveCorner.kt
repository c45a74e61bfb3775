package com.elsavik.link.motion

/**
 * A no-argument action that calls removeHeldCorner on the editor.
 */
internal class ZoneCardRemoveCorner(private val editor: ZoneEditorView) : () -> Unit {
    override fun invoke() = editor.removeHeldCorner()
}
