package com.elsavik.link.box

/** Progress sink that discards every line. */
private object IgnoreForgetKey : (String) -> Unit {
    override fun invoke(it: String) { }
}
