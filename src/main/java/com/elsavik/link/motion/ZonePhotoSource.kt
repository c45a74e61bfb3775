package com.elsavik.link.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.PhotoCache
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.fleet.PhotoEvent
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.logPoll
import com.elsavik.link.util.runCatchingCancellable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Where the photos of one box's cameras come from:
 *
 *  1. the cache ([PhotoCache]), see [remembered];
 *  2. the fleet store merged with the archive ([PhotoLibrary]), see [latest];
 *  3. on explicit request only: send the box a capture order and poll the
 *     archive for a new photo, see [refresh].
 */
class ZonePhotoSource(
    private val context: Context,
    private val deviceId: Int,
) {

    /**
     * camera is null when the photo names no camera.
     */
    data class Shot(val photo: FleetPhoto, val camera: String?)

    private val cameras = HashMap<String /* hash */, String?>()

    /** Newest photo cached for camera K. Synchronous. */
    fun remembered(camera: String): Shot? {
        PhotoCache.latest(context, deviceId, camera)?.let { return Shot(it, camera) }
        return null
    }

    /**
     * Newest photo naming [camera] among the [scan] newest of the fleet store
     * and the archive, else the newest photo naming no camera. Never requests
     * anything from the box.
     */
    suspend fun latest(camera: String, scan: Int = 40): Shot? = withContext(Dispatchers.IO) {
        // A device missing from the store contributes no photos.
        val known = FleetStore.state.value.photos[deviceId].orEmpty()
        val archive = (try {
            Result.success(PhotoLibrary.page(deviceId, 1, 30).photos)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller is not logged and swallowed as an archive failure.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        })
            .onFailure { AppLog.w(LOG, "T-$deviceId archive: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrDefault(emptyList())
        // The fleet store is listed first, so when a hash appears in both, distinctBy keeps the
        // store's copy.
        val candidates = (known + archive)
            .distinctBy { it.hash }
            .sortedByDescending { it.takenAt }
            .take(scan)
        // Only a photo naming this camera is returned with it; the newest
        // untagged one is kept as the fallback.
        var untagged: FleetPhoto? = null
        for (photo in candidates) {
            val tag = cameraOf(photo)
            if (tag == camera) {
                PhotoCache.rememberLatest(context, deviceId, camera, photo)
                return@withContext Shot(photo, tag)
            }
            // Candidates are sorted newest first, so only the first untagged photo is kept.
            if (tag == null && untagged == null) untagged = photo
        }
        AppLog.i(LOG, "T-$deviceId: no published photo names camera '$camera' " +
            "among ${candidates.size}; " +
            (if (untagged != null) "falling back to the newest unlabelled one" else "nothing to show"))
        untagged?.let { Shot(it, null) }
    }

    /** Camera named in a photo's origin event or, failing that, in its JPEG
     *  metadata; lowercased, null when blank or absent. Memoised per hash. */
    suspend fun cameraOf(photo: FleetPhoto): String? = withContext(Dispatchers.IO) {
        // A cached null counts as a hit, so a photo naming no camera is not re-downloaded for
        // metadata on every call.
        if (photo.hash in cameras) return@withContext cameras[photo.hash]
        var failed = false
        val tag = (PhotoEvent.fromOrigin(photo.originEvent)?.camera
            ?: runCatchingCancellable { PhotoEvent.fromJpeg(PhotoCdn.metadata(photo))?.camera }
                .onFailure { failed = true }
                .getOrNull())
            ?.lowercase()?.takeIf { it.isNotBlank() }
        if (!failed) cameras[photo.hash] = tag
        tag
    }

    /** Software bitmap of the photo, downsized to [maxPx]. Tries the
     *  `screenUrl` then the full one, **three attempts** spaced by 3 s; a
     *  non-HTTP error skips straight to the next attempt. */
    suspend fun bitmap(photo: FleetPhoto, maxPx: Int = 2048): Bitmap {
        val urls = listOf(photo.screenUrl, photo.url)
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            for (url in urls) {
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(maxPx)
                    .allowHardware(false)
                    .build()
                val result = coil.Coil.imageLoader(context).execute(request)
                if (result is SuccessResult) {
                    // A non-bitmap drawable moves on to the next URL without recording an error.
                    val bitmap = (result.drawable as? BitmapDrawable)?.bitmap
                    if (bitmap != null) return bitmap
                } else if (result is ErrorResult) {
                    lastError = result.throwable
                    AppLog.w(LOG, "T-$deviceId: photo ${photo.hash.take(8)} " +
                        "(${url.substringAfterLast('/')}) download ${attempt + 1}/3 failed: " +
                        "${result.throwable.javaClass.simpleName}: ${result.throwable.message}")
                    // An HTTP error falls through to the other URL; any other error skips the full
                    // URL for this attempt.
                    if (result.throwable !is coil.network.HttpException) break
                }
            }
            // No sleep after the third attempt, so failures cost at most two 3 s waits on top of
            // the downloads.
            if (attempt < 2) kotlinx.coroutines.delay(3_000)
        }
        // lastError is null only when every result succeeded without a bitmap.
        throw IllegalStateException("photo download failed (${lastError?.message ?: "network"})")
    }

    /**
     * Ask the box for a fresh photo of camera K, then poll the archive every
     * 10 s, up to [waitMs], for a new photo naming that camera or none.
     * Returns it, or null past the deadline.
     */
    suspend fun refresh(camera: String, waitMs: Long = 240_000, progress: (String) -> Unit): Shot? {
        val channel = when {
            // A direct session is preferred. Without it, SMS needs a backend login, else nothing
            // is sent.
            BoxSession.configurationApi(deviceId) != null -> CommandChannel.Channel.DIRECT
            BackendSession.isLoggedIn() -> CommandChannel.Channel.SMS
            else -> error("No channel to the box: server session closed.")
        }
        val box = FleetStore.state.value.boxes.firstOrNull { it.id == deviceId }
        val siteName = box?.siteName

        // Hashes already published before the request.
        val known = runCatchingCancellable { PhotoLibrary.page(deviceId, 1, 5).photos.map { it.hash }.toSet() }
            .getOrElse { error("Archive unavailable: ${it.message}") }

        val text = "capture image camera $camera size XL send"

        progress("New photo requested from the box…")
        val outcome = CommandChannel.send(context, text, channel, deviceId, siteName != null)
        // Only an outright refusal aborts; any other outcome goes on to polling.
        if (outcome is CommandChannel.Outcome.Failed) error("Request refused: ${outcome.reason}")
        AppLog.i(LOG, "T-$deviceId: '${text}' via $channel → $outcome")

        val t0 = System.currentTimeMillis()
        var n = 0
        // The deadline is checked before the 10 s sleep, so the last poll can land up to 10 s past
        // waitMs. The default 240 s gives at most 24 polls.
        while (System.currentTimeMillis() - t0 < waitMs) {
            progress("Photo requested · waiting for it to be published " +
                "(${(System.currentTimeMillis() - t0) / 1000} s)…")
            kotlinx.coroutines.delay(10_000)
            n++

            val pollStartedAt = System.currentTimeMillis()
            val listed = (try {
                Result.success(PhotoLibrary.page(deviceId, 1, 5).photos)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            })
                .onFailure { AppLog.w(LOG, "T-$deviceId poll $n: ${it.javaClass.simpleName}: ${it.message}") }
                .getOrDefault(emptyList())
            // A photo published by the box before the order can still pass if it was not among the
            // five listed earlier.
            val fresh = listed.filter { it.hash !in known }
            logPoll(LOG, "T-$deviceId", n, pollStartedAt, t0, "${listed.size} photo(s) listed, ${fresh.size} new")
            for (photo in fresh.sortedByDescending { it.takenAt }) {
                val tag = cameraOf(photo)
                // Accept a photo naming this camera or none; only one naming
                // this camera is remembered as its latest.
                if (tag == camera || tag == null) {
                    AppLog.i(LOG, "T-$deviceId: new photo ${photo.hash.take(8)} " +
                        "(camera ${tag ?: "?"}) published ${(System.currentTimeMillis() - t0) / 1000} s after the request")
                    if (tag == camera) PhotoCache.rememberLatest(context, deviceId, camera, photo)
                    return Shot(photo, tag)
                }
            }
        }
        AppLog.w(LOG, "T-$deviceId: no new photo published within ${waitMs / 1000} s ($n polls)")
        return null
    }

    private companion object {
        const val LOG = "Zone"
    }
}
