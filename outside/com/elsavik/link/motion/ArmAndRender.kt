package com.elsavik.link.motion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MotionSettingsActivity.armAndRender() {
    // The request runs on Dispatchers.IO; renderStatus then runs back on the caller's dispatcher.
    val json = withContext(Dispatchers.IO) { api.motionArm(true) }
    renderStatus(json)
}
