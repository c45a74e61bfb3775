package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoEvent
import com.elsavik.link.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the shot's metadata off the main thread, applies the resulting event, refreshes the
 * neighbour prefetch and — for motion shots whose metadata was readable — shows the verdict.
 */
internal class ApplyPhotoEventAction(
    private val photo: FleetPhoto,
    private val activity: PhotoViewActivity,
) {
    suspend fun execute() {
        // Reading metadata is blocking work, so it runs on the IO dispatcher and is never done on
        // the main thread.
        val exif = withContext(Dispatchers.IO) { activity.readExif(photo) }
        exif.onFailure {
            AppLog.w(
                "Gallery",
                "photo ${photo.hash.take(8)}: metadata unreadable: " +
                    "${it.javaClass.simpleName}: ${it.message}",
            )
        }
        // Unreadable metadata falls back to the origin event, which may itself yield null.
        val event = exif.getOrNull() ?: PhotoEvent.fromOrigin(photo.originEvent)
        activity.applyEvent(event, exif.isSuccess)
        activity.prefetchNeighbours()
        // The verdict needs both a motion event and readable metadata, so a fallback event never
        // shows one.
        if (event?.motion != null && exif.isSuccess) activity.showVerdict(photo, event)
    }
}
