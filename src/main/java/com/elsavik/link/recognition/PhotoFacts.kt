package com.elsavik.link.recognition

import android.content.Context
import android.util.LruCache
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What is knowable about a photo: its origin, and (for detections) its
 * recognition.
 *
 *  - [known] answers from what is already on this device: the remembered origin,
 *    `originEvent`, `eventType` and the verdicts `BoxVerdicts` holds.
 *  - [read] answers the rest by fetching the photo's metadata.
 */
object PhotoFacts {

    enum class Origin { DETECTION, TIMELAPSE, ON_DEMAND, OTHER }

    data class Facts(val origin: Origin, val recognition: Recognition?)

    /** Origins resolved by [read], keyed by photo hash. */
    private val origins = LruCache<String, Origin>(4096)

    private fun originOf(event: PhotoEvent?): Origin? =
        when (event?.label) {
            null -> null
            "Detection" -> Origin.DETECTION
            "Timelapse" -> Origin.TIMELAPSE
            "On demand" -> Origin.ON_DEMAND
            else -> Origin.OTHER  // any other label
        }

    /** The origin from the remembered ones, the origin event, or the event type;
     * `null` when none of them tells. */
    fun origin(photo: FleetPhoto): Origin? {
        // An origin remembered by read wins over everything else, so a photo read once never needs
        // its event reparsed.
        origins.get(photo.hash)?.let { return it }
        originOf(PhotoEvent.fromOrigin(photo.originEvent))?.let { return it }
        // The event type is matched case-insensitively; an unrecognised type gives null, which
        // sends read to fetch the metadata.
        return when (photo.eventType?.lowercase()) {
            "detection", "motion" -> Origin.DETECTION
            "timelapse", "cron" -> Origin.TIMELAPSE
            else -> null
        }
    }

    /** [read]'s first rung: what the device can already answer, fetching nothing. */
    fun known(ctx: Context, photo: FleetPhoto): Facts? {
        val origin = origin(photo) ?: return null
        // Only detections carry a recognition, so for any other origin the origin alone is a
        // complete answer.
        if (origin != Origin.DETECTION) return Facts(origin, null)
        BoxVerdicts.cached(ctx, photo.hash)?.let { return Facts(origin, it) }
        // A detection with no cached verdict is only settled if BoxVerdicts records that it has
        // none; otherwise null makes read fetch.
        if (BoxVerdicts.hasNone(ctx, photo.hash)) return Facts(origin, null)
        return null
    }

    suspend fun read(ctx: Context, photo: FleetPhoto): Facts {
        known(ctx, photo)?.let { return it }

        // Fetched off the main thread; both the origin and the verdict read this event.
        val event = withContext(Dispatchers.IO) {
            PhotoEvent.fromJpeg(BoxVerdicts.CdnSource.metadata(photo))
        }
        // Falls back to OTHER so every read ends with an origin to remember, and later calls
        // answer it from the cache.
        val origin = origin(photo) ?: originOf(event) ?: Origin.OTHER
        origins.put(photo.hash, origin)
        // Only detections get a recognition.
        val recognition =
            if (origin == Origin.DETECTION) BoxVerdicts.of(ctx, photo, event) else null
        return Facts(origin, recognition)
    }
}
