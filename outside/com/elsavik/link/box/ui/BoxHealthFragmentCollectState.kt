package com.elsavik.link.box.ui

internal suspend fun BoxHealthFragment.collectState() {
        // Suspends until the state flow completes or the calling coroutine is cancelled.
        model.state.collect(BoxHealthFragmentOnViewCreatedCollector(this))
    }
