package com.elsavik.link.fleet.ui

// Bound reference to navigate(), usable as an (Int) -> Unit callback.
internal fun PhotoViewActivity.navigateCallback(): (Int) -> Unit = ::navigate
