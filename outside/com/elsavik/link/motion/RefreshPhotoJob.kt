package com.elsavik.link.motion

import java.util.concurrent.CancellationException

/* Shows the given shot again; cancellation propagates, other failures are ignored. */
class RefreshPhotoJob(private val activity: MotionZoneActivity, private val shot: ZonePhotoSource.Shot) {
    suspend fun run() {
        try {
            activity.show(shot)
        } catch (c: CancellationException) {
            // This rethrow lets cancellation end the coroutine; any other throwable is swallowed.
            throw c
        } catch (_: Throwable) {
            // Ignored.
        }
    }
}
