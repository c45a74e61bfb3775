package com.elsavik.link.box

/** Progress sink that discards every line. */
private object IgnoreApplyAllKey : (String) -> Unit {
    /**
     * The body is empty: every progress line is dropped with no effect.
     */
    override fun invoke(it: String) { }
}
