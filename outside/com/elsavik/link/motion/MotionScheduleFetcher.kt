package com.elsavik.link.motion

import org.json.JSONObject

/** Fetches the motion detection schedule. */
private class MotionScheduleFetcher(private val activity: MotionSettingsActivity) {
    /**
     * Called with no arguments, so it reads the schedule rather than sending one.
     */
    suspend operator fun invoke(): JSONObject = activity.api.motionSchedule()
}
