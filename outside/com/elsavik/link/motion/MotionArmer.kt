package com.elsavik.link.motion

import org.json.JSONObject

/** Arms detection and returns the server's response. */
private class MotionArmer(private val activity: MotionSettingsActivity) {
    /**
     * Always passes true and leaves handling of the response to the caller.
     */
    suspend operator fun invoke(): JSONObject = activity.api.motionArm(true)
}
