package com.elsavik.link.motion

import com.elsavik.link.util.UserAction

import java.util.concurrent.CancellationException

/* Asks the box to forget its learned scene depth, refreshes the learned state and reports
 * the outcome; the activity is released from busy either way. */
internal class ForgetDepthJob(private val activity: MotionZoneActivity, private val action: UserAction) {
    suspend fun run() {
        try {
            val cleared = activity.client.forgetDepth(ForgetDepthDoc(activity))
            // The returned configuration is stored before refreshLearned runs.
            activity.conf = cleared
            activity.refreshLearned()
            val what = "confirmed by ${cleared.name}"
            action.done(what)
            activity.banner("✓ Scene depth forgotten on T-${activity.deviceId} · the box learns again.", MotionZoneActivity.Tone.OK)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the coroutine ends without reporting a failure.
            throw c
        } catch (problem: Exception) {
            action.failed(problem)
            activity.banner("Depth not forgotten · ${problem.message}", MotionZoneActivity.Tone.ERROR)
        } finally {
            // This runs after success, failure and cancellation, so busy is always cleared.
            activity.busy = false
            activity.render()
        }
    }
}
