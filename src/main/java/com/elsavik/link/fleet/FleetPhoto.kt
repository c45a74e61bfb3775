package com.elsavik.link.fleet

/**
 * One photo of the fleet: its [hash], the device that took it, when, its
 * size, and the optional site and trigger details.
 *
 * The URLs are derived from [hash] by [PhotoCdn]. [originLabel] turns what
 * triggered the shot into a word for the user ("Detection", "Timelapse",
 * "Origin to check").
 */
data class FleetPhoto(
    val hash: String,
    val deviceId: Int,
    val takenAt: Long,
    val width: Int,
    val height: Int,
    val siteName: String?,
    val eventType: String?,
    /** The raw event that triggered the shot, as reported by the camera. */
    val originEvent: String? = null,
) {
    /** URL of the original size. */
    val url: String get() = PhotoCdn.url(hash, PhotoCdn.Size.ORIGINAL)

    /** URL of the screen-sized preview. */
    val screenUrl: String get() = PhotoCdn.url(hash, PhotoCdn.Size.SCREEN)

    /** URL of the thumbnail. */
    val thumbUrl: String get() = PhotoCdn.url(hash, PhotoCdn.Size.THUMB)

    /**
     * Label of what triggered the shot: the known [originEvent] label first,
     * then [eventType]; anything unresolved reads "Origin to check".
     */
    val originLabel: String
        get() = PhotoEvent.fromOrigin(originEvent)?.label ?: when {
            // Runs only when fromOrigin resolves nothing. The match ignores case, so "Motion" and
            // "MOTION" both read "Detection". Motion counts as detection.
            eventType?.lowercase() == "detection" -> "Detection"
            eventType?.lowercase() == "motion" -> "Detection"
            // Cron-scheduled shots read as "Timelapse", the same as an explicit timelapse.
            eventType?.lowercase() == "cron" -> "Timelapse"
            eventType?.lowercase() == "timelapse" -> "Timelapse"
            else -> "Origin to check"
        }
}
