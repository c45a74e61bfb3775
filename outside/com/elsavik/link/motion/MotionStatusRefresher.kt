package com.elsavik.link.motion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the motion status and renders it. */
private class MotionStatusRefresher(private val activity: MotionSettingsActivity) {
    /**
     * Only the fetch moves to IO; renderStatus runs in the caller's context.
     */
    suspend operator fun invoke() {
        val status = withContext(Dispatchers.IO) { activity.api.motionStatus() }
        activity.renderStatus(status)
    }
}
