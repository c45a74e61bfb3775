package com.elsavik.link.box

/** Progress sink that discards every line. */
private object IgnoreApplyKey : (String) -> Unit {
    /**
     * The body is empty: any line passed here is dropped with no effect.
     */
    override fun invoke(it: String) { }
}
