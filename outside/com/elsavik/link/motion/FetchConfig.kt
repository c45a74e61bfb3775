package com.elsavik.link.motion

/**
 * Unlike arming, nothing here switches to Dispatchers.IO; the call runs on the caller's
 * dispatcher.
 */
private suspend fun MotionSettingsActivity.fetchConfig() = api.config()
