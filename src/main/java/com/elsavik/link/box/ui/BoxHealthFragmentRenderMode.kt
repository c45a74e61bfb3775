package com.elsavik.link.box.ui

internal object BoxHealthFragmentRenderMode : (String) -> CharSequence {
    /**
     * Prefixes a bullet and a space, so "eco" becomes "• eco".
     */
    override fun invoke(item: String): CharSequence = "• $item"
}
