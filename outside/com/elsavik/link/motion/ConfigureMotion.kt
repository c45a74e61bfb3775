package com.elsavik.link.motion

import org.json.JSONObject

/**
 * Every value is sent as a JSON string, since the map holds only strings.
 */
private suspend fun MotionSettingsActivity.configureMotion(changes: Map<String, String>) =
    api.motionConfigure(JSONObject(changes))
