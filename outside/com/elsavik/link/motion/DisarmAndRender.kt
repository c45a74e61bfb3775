package com.elsavik.link.motion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MotionSettingsActivity.disarmAndRender() {
    // Same flow as arming, passing false; rendering happens after withContext returns to the
    // caller's dispatcher.
    val json = withContext(Dispatchers.IO) { api.motionArm(false) }
    renderStatus(json)
}
