package com.elsavik.link.motion

import org.json.JSONObject

/** Fetches the current motion status. */
private class MotionCurrentStatusFetcher(private val activity: MotionSettingsActivity) {
    /**
     * Runs on the caller's dispatcher, unlike MotionStatusRefresher, which switches to IO.
     */
    suspend operator fun invoke(): JSONObject = activity.api.motionStatus()
}
