package com.elsavik.link.motion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** Sends the schedule lines, renders the result, then reloads the status. */
private class MotionScheduleRefresher(
    private val activity: MotionSettingsActivity,
    private val lines: List<String>
) {
    suspend operator fun invoke() {
        // Network calls run on the IO dispatcher; rendering stays on the caller's context.
        val applied = withContext(Dispatchers.IO) {
            activity.api.motionSchedule(JSONArray(lines), activity.expectedCrontab)
        }
        activity.renderSchedule(applied)
        // Runs only after the schedule rendered; a failed send skips this reload.
        val status = withContext(Dispatchers.IO) { activity.api.motionStatus() }
        activity.renderStatus(status)
    }
}
