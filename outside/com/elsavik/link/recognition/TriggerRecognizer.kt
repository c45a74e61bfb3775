/*
 * Works out what triggered a fleet photo and caches the result in memory and as JSON files under
 * the app cache. recognize first tries those caches, then a verdict already in the photo metadata,
 * and otherwise downloads the original. It decodes a square region around the changed pixels and
 * runs the detector on it, on a single-thread dispatcher. Vehicles found there are compared by
 * normalised cross-correlation with the nearest usable neighbour photos to tell whether they are
 * parked. finish builds the Recognition, stores it in both caches and logs the timings. The three
 * LruCaches are shared by every call, and a Source supplies metadata, originals and screen images.
 */
package com.elsavik.link.recognition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.LruCache
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.fleet.PhotoEvent
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.runCatchingCancellable
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Recognises, on the phone, what moved on a fleet photo: either the verdict the box
 * already wrote into the metadata, or YOLO run on the changed region of the original,
 * with vehicles compared against neighbouring photos to tell parked ones apart.
 */
object TriggerRecognizer {

    private const val LOG = "Recognition"

    /** Share passed to [TriggerGeometry.window] when choosing the region of the original to decode. */
    const val MIN_WINDOW_SHARE = 0.3

    /** Local inference runs one at a time. */
    private val inference = Dispatchers.Default.limitedParallelism(1)

    /** Downloaded photo metadata, by hash. */
    internal val metadataCache = LruCache<String, ByteArray>(24)

    /** Camera and global-change flag of candidate neighbours, by hash. */
    private val references = LruCache<String, Reference>(256)

    /** Recognitions already made, by hash. */
    private val memory = LruCache<String, Recognition>(4096)

    /**
     * Looks in memory first, then on disk. A disk entry is accepted only when its model string
     * equals the one finish writes, so results from another model count as misses. A missing file,
     * malformed JSON or any other error yields null, and a disk hit is promoted into memory.
     */
    fun cached(context: Context, hash: String): Recognition? {
        memory[hash]?.let { return it }
        return try {
            file(context, hash)
                .takeIf { it.exists() }
                ?.let { Recognition.fromJson(JSONObject(it.readText())) }
                ?.takeIf { it.model == "yolo11s-coco-w8a32" }
                ?.also { memory.put(hash, it) }
        } catch (_: Throwable) {
            // An unreadable cache entry counts as a miss
            null
        }
    }

    /**
     * Creates the cache directory on each call; each photo hash maps to one JSON file.
     */
    private fun file(context: Context, hash: String) =
        File(context.cacheDir, "recognition").apply { mkdirs() }.resolve("$hash.json")

    /**
     * Recognises [photo]. The box's own verdict is used when the metadata carries one;
     * otherwise the changed region of the original is run through the detector, and
     * vehicles are checked against neighbours from [playlist] to tell whether they are parked.
     */
    suspend fun recognize(
        context: Context,
        photo: FleetPhoto,
        playlist: List<FleetPhoto>,
        source: Source = CdnSource,
    ): Recognition {
        // A cached result returns before any timing, network or decoding work.
        cached(context, photo.hash)?.let { return it }
        val start = System.currentTimeMillis()
        // Timed steps, joined into the log line
        val steps = mutableListOf<String>()
        var stepStart = start
        // Records the time since the previous step and moves stepStart forward, so each entry
        // measures only its own step.
        fun step(name: String, detail: String = ""): Long {
            val now = System.currentTimeMillis()
            steps += "$name ${now - stepStart} ms$detail"
            stepStart = now
            return now
        }
        try {
            // fromJpeg may give null; then motion is null too, and the photo ends as NO_PROOF
            // below.
            val event = PhotoEvent.fromJpeg(source.metadata(photo))
            step("metadata")
            val motion = event?.motion

            // The box already decided
            motion?.optJSONObject("recognition")
                ?.let { Recognition.fromBox(photo.hash, it, photo.width, photo.height) }
                ?.let { decided ->
                    memory.put(photo.hash, decided)
                    // A failed disk write is ignored; the memory cache still holds the verdict for
                    // this process.
                    try {
                        file(context, photo.hash).writeText(decided.toJson().toString())
                    } catch (_: Throwable) {
                    }
                    AppLog.i(LOG, "photo ${photo.hash.take(8)} T-${photo.deviceId}: ${decided.caption} · decided by the box (${decided.reason}, transmit=${decided.transmit}) · metadata ${System.currentTimeMillis() - start} ms")
                    return decided
                }

            // Checked only after the box verdict, so photos the box decided are recognised even
            // without the bundled model.
            if (!ObjectDetector.bundled(context)) throw RecognitionModelMissing()

            val geometry = TriggerGeometry.of(motion)
            // Without motion data or geometry nothing can be checked, so NO_PROOF is stored with a
            // 0×0 frame.
            if (motion == null || geometry == null) {
                return finish(context, photo, Verdict.NO_PROOF, emptyList(), 0, 0, null, 0f, 0.0, steps, start)
            }

            // optDouble returns NaN for a missing key, which is turned into null so minConfidence
            // sees an unknown exposure.
            val ev100 = motion.optJSONObject("exposure")?.optDouble("ev100")?.takeUnless { it.isNaN() }
            val minConfidence = TriggerVerdict.minConfidence(ev100)

            // A global change is finished before the original is downloaded, using the photo's own
            // dimensions as the frame.
            if (geometry.isGlobalChange()) {
                return finish(context, photo, Verdict.GLOBAL_CHANGE, emptyList(), photo.width, photo.height, ev100, minConfidence, geometry.coverage, steps, start)
            }

            val bytes = source.original(photo)
            step("original", " ${bytes.size / 1024} KB")
            // Decoding and inference run on the limitedParallelism(1) dispatcher, so concurrent
            // recognitions take turns here.
            val (frame, relevant, crop) = withContext(inference) {
                // A bounds-only decode reads the dimensions without allocating pixels.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                val width = options.outWidth
                val height = options.outHeight
                if (width <= 0 || height <= 0) error("Undecodable original")

                // Square region around the changed pixels, kept inside the original
                val window = geometry.window(width, height, MIN_WINDOW_SHARE) ?: error("No changed pixel")
                // Only the window width sets the side, and it is capped by the shorter edge. For
                // example, a window 3500 wide on a 4000×3000 original gives a side of 3000.
                val side = window.width.toInt().coerceAtMost(minOf(width, height))
                // Clamps the square inside the image. For example, window left 3200 with side 1500
                // on width 4000 becomes left 2500.
                val left = window.left.toInt().coerceIn(0, width - side)
                val top = window.top.toInt().coerceIn(0, height - side)
                val region = Rect(left, top, left + side, top + side)

                // The decoder is recycled in the finally block even when decodeRegion throws.
                val decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.size, false)!!
                val bitmap = try {
                    decoder.decodeRegion(region, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 })
                } finally {
                    decoder.recycle()
                }
                // A LinkageError from loading the detector becomes an
                // UnsupportedOperationException naming the phone's ABIs. It then reaches the
                // generic Exception handler below, where it is logged and rethrown.
                val detector = try {
                    ObjectDetector.get(context)
                } catch (e: LinkageError) {
                    throw UnsupportedOperationException(
                        "Recognition unavailable on this phone (${Build.SUPPORTED_ABIS.joinToString()})",
                        e,
                    )
                }
                // createScaledBitmap may hand back the same bitmap when sizes already match, hence
                // the identity check before recycling.
                val input = Bitmap.createScaledBitmap(bitmap, detector.inputSize, detector.inputSize, true)
                step("decode", " ${region.width()}×${region.height()} of $width×$height")
                // 0.25 is only a floor for the detector; the exposure-dependent minConfidence is
                // applied afterwards in relevant.
                val detected = detector.detect(input, 0.25f)
                step("inference", " ${detected.size} object(s)")
                if (input !== bitmap) input.recycle()
                // Detections are normalised to the region; map them back onto the original
                val dx = region.left
                val dy = region.top
                // The region is square, so one factor maps both axes. With region left 2500, top
                // 1000 and side 1500, a normalised left of 0.2 becomes 2500 + 0.2 × 1500 = 2800 in
                // original pixels.
                val factor = region.width().toDouble()
                val inCrop = detected.map {
                    val box = it.box()
                    Found(
                        it.kind!!,
                        it.cocoClass,
                        it.confidence,
                        Box(
                            left = dx + box.left * factor,
                            top = dy + box.top * factor,
                            right = dx + box.right * factor,
                            bottom = dy + box.bottom * factor,
                        ),
                    )
                }
                val (cellWidth, cellHeight) = geometry.cell(width, height)
                // Keeps only detections that fall on the changed cells of the full frame and reach
                // minConfidence.
                val relevant = TriggerVerdict.relevant(inCrop, geometry.cells(width, height), cellWidth, cellHeight, minConfidence)
                // Returns the original's size, the kept detections and the decoded region bitmap
                // to the caller outside the inference dispatcher.
                Triple(width to height, relevant, bitmap to region)
            }
            // Restarts the step clock so that leaving the inference dispatcher is not counted in
            // the neighbours step.
            stepStart = System.currentTimeMillis()
            val (width, height) = frame
            val (bitmap, _) = crop
            val camera = event?.camera
            // The region bitmap is no longer needed once the detections are in original
            // coordinates.
            bitmap.recycle()

            // Vehicles are compared with neighbouring photos to tell whether they are parked
            val screen = if (relevant.any { it.kind == ObjectKind.VEHICLE }) source.screen(context, photo) else null
            val verified = relevant.map { found ->
                if (found.kind != ObjectKind.VEHICLE || screen == null) found
                else {
                    // Neighbours are looked up for each vehicle. Their metadata results are held
                    // in references, so only the first lookup per candidate downloads; comparisons
                    // that return null are dropped from the scores.
                    val scores = neighbours(photo, playlist, camera, source).mapNotNull { neighbour ->
                        similarity(context, source, screen, found.box, width, height, neighbour)
                    }
                    found.copy(parked = TriggerVerdict.parked(scores))
                }
            }
            if (relevant.any { it.kind == ObjectKind.VEHICLE }) step("neighbours", if (screen == null) " (1080p unavailable)" else "")
            val verdict = TriggerVerdict.decide(geometryUsable = false, vehicles = verified)
            // Boxes are stored as fractions of the original. For example, a left of 2800 on width
            // 4000 becomes 0.7.
            val boxes = verified.map { it.copy(box = it.box.scaled(1.0 / width, 1.0 / height)) }
            return finish(context, photo, verdict, boxes, width, height, ev100, minConfidence, geometry.coverage, steps, start)
        } catch (e: CancellationException) {
            AppLog.i(LOG, "photo ${photo.hash.take(8)}: recognition abandoned after ${System.currentTimeMillis() - start} ms (${steps.joinToString(" · ")})")
            throw e
        } catch (e: Exception) {
            // Nothing is cached on failure, so a later call tries the whole recognition again.
            AppLog.w(LOG, "photo ${photo.hash.take(8)}: recognition failed after ${System.currentTimeMillis() - start} ms (${steps.joinToString(" · ")}): ${e.javaClass.simpleName}: ${e.message}", e)
            throw e
        }
    }

    private fun finish(
        context: Context,
        photo: FleetPhoto,
        verdict: Verdict,
        boxes: List<Found>,
        width: Int,
        height: Int,
        ev100: Double?,
        minConfidence: Float,
        coverage: Double,
        steps: List<String>,
        start: Long,
    ): Recognition {
        // The step entries plus a total since start become the timings string stored in the
        // recognition.
        val timings = (steps + "total ${System.currentTimeMillis() - start} ms").joinToString(" · ")
        // The model string must match the one cached checks, or stored results will never be
        // reused.
        val recognition = Recognition(photo.hash, verdict, boxes, width, height, ev100, minConfidence, coverage, timings, "yolo11s-coco-w8a32")
        memory.put(photo.hash, recognition)
        try {
            file(context, photo.hash).writeText(recognition.toJson().toString())
        } catch (_: Throwable) {
        }
        // Lists each box as class name, confidence in percent, and "parked" when flagged.
        val present = if (boxes.isEmpty()) "" else " [" + boxes.joinToString { "${ObjectKind.name(it.cocoClass)} ${(it.confidence * 100).roundToInt()}%${if (it.parked) " parked" else ""}" } + "]"
        val exposure = ev100?.let { "%.1f".format(it) } ?: "?"
        AppLog.i(LOG, "photo ${photo.hash.take(8)} T-${photo.deviceId}: ${recognition.caption} · ${boxes.size} object(s) on changed pixels$present · EV100 $exposure → threshold ${(100 * minConfidence).roundToInt()}% · ${recognition.timings}")
        return recognition
    }

    /**
     * The nearest usable photos at least 30 s before and after [photo]: not a global
     * change, and from the same camera when both cameras are known.
     */
    private suspend fun neighbours(
        photo: FleetPhoto,
        store: List<FleetPhoto>,
        camera: String?,
        source: Source,
    ): List<FleetPhoto> {
        // The photo itself is excluded and the rest are ordered by capture time, so each side can
        // be scanned from the nearest one outward.
        val sorted = store.filterNot { it.hash == photo.hash }.sortedBy { it.takenAt }
        // Walks candidates in order and returns the first one that is not a global change and
        // whose camera matches case-insensitively; an unknown camera on either side also counts as
        // a match. A candidate whose metadata cannot be read is skipped without being cached, so
        // it is tried again on a later call.
        suspend fun nearest(around: List<FleetPhoto>): FleetPhoto? {
            for (candidate in around) {
                var reference = references[candidate.hash]
                if (reference == null) {
                    reference = runCatchingCancellable {
                        val event = PhotoEvent.fromJpeg(source.metadata(candidate))
                        Reference(event?.camera, TriggerGeometry.of(event?.motion)?.isGlobalChange() == true)
                    }.getOrNull() ?: continue
                    references.put(candidate.hash, reference)
                }
                if (reference.global) continue
                if (camera == null || reference.camera == null || reference.camera.equals(camera, ignoreCase = true)) {
                    return candidate
                }
            }
            return null
        }
        // Earlier candidates are reversed so the closest comes first. For a photo taken at 100000
        // ms, earlier ones must be at or before 70000 and later ones at or after 130000; the
        // result holds zero to two photos.
        return listOfNotNull(
            nearest(sorted.filter { it.takenAt <= photo.takenAt - 30_000L }.asReversed()),
            nearest(sorted.filter { it.takenAt >= photo.takenAt + 30_000L }),
        )
    }

    /**
     * Normalised cross-correlation of [box] between [screen] and the neighbour's screen
     * image; the box is given in the [frameWidth] × [frameHeight] frame.
     */
    private suspend fun similarity(
        context: Context,
        source: Source,
        screen: Bitmap,
        box: Box,
        frameWidth: Int,
        frameHeight: Int,
        neighbour: FleetPhoto,
    ): Double? {
        // The box is in original pixels and is rescaled to each screen image. For example, a
        // 4000-wide frame and a 1920-wide screen give x × 0.48.
        val current = patch(
            screen,
            box.scaled(screen.width.toDouble() / frameWidth, screen.height.toDouble() / frameHeight),
        ) ?: return null
        // The neighbour's screen image is requested for every comparison.
        val bitmap = source.screen(context, neighbour)
        if (bitmap == null) {
            AppLog.w(LOG, "neighbour ${neighbour.hash.take(8)}: 1080p unavailable")
            return null
        }
        val other = patch(
            bitmap,
            box.scaled(bitmap.width.toDouble() / frameWidth, bitmap.height.toDouble() / frameHeight),
        ) ?: return null
        return PatchSimilarity.ncc(current, other)
    }

    /** Downscaled luma of [box] in [bitmap], or `null` when it is narrower than 2 px. */
    private fun patch(bitmap: Bitmap, box: Box): FloatArray? {
        // Clamping keeps at least one pixel in each direction. For example, a box starting at x =
        // -10 starts at 0, and a right edge past the bitmap stops at its width.
        val left = box.left.toInt().coerceIn(0, bitmap.width - 1)
        val top = box.top.toInt().coerceIn(0, bitmap.height - 1)
        val right = box.right.toInt().coerceIn(left + 1, bitmap.width)
        val bottom = box.bottom.toInt().coerceIn(top + 1, bitmap.height)
        val width = right - left
        val height = bottom - top
        if (width < 2 || height < 2) return null
        val pixels = IntArray(width * height)
        // The stride equals the patch width, so the pixels array is packed row by row with no
        // gaps.
        bitmap.getPixels(pixels, 0, width, left, top, width, height)
        return PatchSimilarity.downscale(PatchSimilarity.luma(pixels), width, height)
    }

    /** Camera of a neighbour and whether its motion was a global change. */
    private data class Reference(val camera: String?, val global: Boolean)

    /** Where photo data comes from. */
    interface Source {
        suspend fun metadata(photo: FleetPhoto): ByteArray
        suspend fun original(photo: FleetPhoto): ByteArray

        /** The screen-sized image of [photo], or `null` when it cannot be loaded. */
        suspend fun screen(context: Context, photo: FleetPhoto): Bitmap? =
            runCatchingCancellable {
                val loader = Coil.imageLoader(context)
                // Hardware bitmaps are disabled so getPixels can read the pixels, and
                // Size.ORIGINAL avoids downscaling. A failed request or a drawable that is not a
                // BitmapDrawable ends as null.
                val request = ImageRequest.Builder(context).data(photo.screenUrl).allowHardware(false).size(Size.ORIGINAL).build()
                (loader.execute(request) as? SuccessResult)?.drawable as? BitmapDrawable
            }.getOrNull()?.bitmap
    }

    /**
     * Metadata goes through the shared metadataCache, which neighbours also rely on; originals are
     * downloaded on every call.
     */
    object CdnSource : Source {
        override suspend fun metadata(photo: FleetPhoto): ByteArray = withContext(Dispatchers.IO) {
            metadataCache[photo.hash] ?: PhotoCdn.metadata(photo).also { metadataCache.put(photo.hash, it) }
        }

        override suspend fun original(photo: FleetPhoto): ByteArray = withContext(Dispatchers.IO) {
            val client = PhotoCdn.client
            // The blocking OkHttp call runs on the IO dispatcher. A non-2xx response throws with
            // its HTTP code, and the response is closed by use.
            val response = client.newCall(Request.Builder().url(photo.url).build()).execute()
            response.use {
                if (!it.isSuccessful) error("HTTP ${it.code}")
                it.body!!.bytes()
            }
        }
    }
}
