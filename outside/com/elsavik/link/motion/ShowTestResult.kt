package com.elsavik.link.motion

import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Show what the monitor just decided (verdict + score) and the captured frame.
private suspend fun MotionSettingsActivity.showTestResult() {
    val r = withContext(Dispatchers.IO) { api.motionTest() }
    val line = if (r.optString("mode") == "instant") {
        "Instant\n"
    } else {
        "${r.optString("verdict")} · code ${r.optInt("motionCode")} · score ${r.optInt("score")}\n"
    }
    // The calibration stage is checked first, so it wins over instant mode and referenceOnly.
    val note = when {
        r.optString("referenceStage") == "autoCalibration" ->
            "Exposure calibrated: keep the scene still and run the test again to set the manual reference."
        r.optString("mode") == "instant" -> {
            val instant = r.optJSONObject("instant")
            // A missing "instant" object or ready flag counts as waiting.
            val ready = if (instant?.optBoolean("ready") == true) "ready" else "waiting"
            "Continuous monitoring: $ready. Automatic triggers stay active."
        }
        r.optBoolean("referenceOnly") -> "Reference captured: now change the scene, then run the test again."
        else -> "Test complete, no capture triggered."
    }
    status.text = line + note
    // Instant mode fetches no frame; the null bitmap clears any previous picture.
    val bytes = if (r.optString("mode") == "instant") {
        null
    } else {
        withContext(Dispatchers.IO) { api.motionFrame() }
    }
    picture.setImageBitmap(bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
}
