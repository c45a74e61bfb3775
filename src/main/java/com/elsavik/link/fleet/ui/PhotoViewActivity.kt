package com.elsavik.link.fleet.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.elsavik.link.R
import com.elsavik.link.box.BoxConfClient
import com.elsavik.link.databinding.ActivityPhotoViewBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.FleetPhotoJson
import com.elsavik.link.fleet.MotionProof
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.fleet.PhotoEvent
import com.elsavik.link.fleet.PhotoExif
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.motion.BoxScene
import com.elsavik.link.motion.EventRecordActivity
import com.elsavik.link.motion.SceneActivity
import com.elsavik.link.motion.SceneMarks
import com.elsavik.link.motion.SceneModel
import com.elsavik.link.motion.ZoneDocument
import com.elsavik.link.recognition.BoxVerdicts
import com.elsavik.link.recognition.EventRecord
import com.elsavik.link.recognition.Found
import com.elsavik.link.recognition.ObjectKind
import com.elsavik.link.recognition.Recognition
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace
import com.elsavik.link.util.runCatchingCancellable
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Comparator
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareValues
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The photo viewer: one photo of a list at a time, swiped through, the list paged on from the
 * box's library when the photo came alone. Over the screen-size image (the original when it is
 * missing, or when the pixels are asked for) lie the capture event's motion proof and detection
 * zones; below it, its origin and the box's verdict, the objects it found, the scene in 3D and,
 * under More, the EXIF rows and the event record. Save writes the original where the user picks.
 */
class PhotoViewActivity : SecureActivity(), ScreenTrace.Described {

    companion object {
        private const val EXTRA_PHOTOS = "photos"
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_RANGE = "range"
        private const val EXTRA_NEXT = "next"
        private const val EXTRA_TOTAL = "total"

        // 32 MiB
        private const val MAX_FETCH_BYTES = 33554432L

        /**
         * Shows [photo]; the viewer swipes through [list], which holds it, and goes on through
         * [range] ([total] photos, read on from page [next]) when [list] is the part read of it.
         */
        fun open(ctx: Context, photo: FleetPhoto, list: List<FleetPhoto> = listOf(photo), range: Range? = null, next: Int = 1, total: Int = 0) {
            ctx.startActivity(
                Intent(ctx, PhotoViewActivity::class.java)
                    .putExtra(EXTRA_PHOTOS, FleetPhotoJson.encodeList(list))
                    .putExtra(EXTRA_INDEX, list.indexOfFirst { it.hash == photo.hash }.coerceAtLeast(0))
                    .putExtra(EXTRA_RANGE, range).putExtra(EXTRA_NEXT, next).putExtra(EXTRA_TOTAL, total),
            )
        }

        /** A photo's metadata (its JPEG header), read once and kept with the verdicts' copies. */
        suspend fun metadata(photo: FleetPhoto): ByteArray = BoxVerdicts.CdnSource.metadata(photo)

        /** The part of a box's library the viewer pages on through: newest first, after [from]. */
        data class Range(val deviceId: Int, val from: Long?, val zoneId: String, val pageSize: Int) : java.io.Serializable
    }

    internal lateinit var binding: ActivityPhotoViewBinding

    internal var photos: List<FleetPhoto> = emptyList()
    internal var index = 0

    /** The range's size once it is fully walked; the counter never shows less than [photos]. */
    internal var rangeTotal = 0
    /** The range's page to read next. */
    internal var rangeNext = 1

    /** The original is shown instead of the screen-size image, for this photo and the next. */
    internal var displayOriginal = false
    /** The screen-size image of the current photo came in. */
    internal var screenShown = false

    private var range: Range? = null
    private var paging: Job? = null
    /** The current photo's event, verdict and original reads; a swipe cancels them. */
    private var reading: Job? = null
    private var fetching: Job? = null

    private var event: PhotoEvent? = null
    private var fromMetadata = false
    private var proof: MotionProof? = null
    private var recognition: Recognition? = null
    /** The last original read, by hash: Save, the pixels and the record share it. */
    private var original: Pair<String, ByteArray>? = null

    override val screenDescription: String
        get() = photos.getOrNull(index)?.let { "${tLabel(it.deviceId)} · ${it.hash.take(8)}" }.orEmpty()

    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
        val photo = photos.getOrNull(index)
        if (uri == null || photo == null) return@registerForActivityResult
        lifecycleScope.launch {
            val bytes = runCatchingCancellable { originalBytes(photo, ::showFetchProgress) }
                .getOrElse {
                    binding.cause.setText(R.string.photo_load_failed)
                    return@launch
                }
            savePhoto(uri, bytes)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        photos = FleetPhotoJson.decodeList(intent.getStringExtra(EXTRA_PHOTOS))
        if (photos.isEmpty()) {
            finish()
            return
        }
        // A photo opened on its own goes on through its box's library, newest first; the part
        // read of a range goes on through the rest of that range.
        @Suppress("DEPRECATION")
        range = intent.getSerializableExtra(EXTRA_RANGE) as Range?
        if (range != null) {
            rangeNext = intent.getIntExtra(EXTRA_NEXT, 1)
            rangeTotal = intent.getIntExtra(EXTRA_TOTAL, 0)
        } else if (photos.size == 1) range = Range(photos[0].deviceId, null, TimeZone.getDefault().id, PhotoLibrary.PAGE_SIZE)

        binding.btnClose.setOnClickListener { finish() }
        // A tap on the photo hides the controls, or brings them back.
        binding.photo.setOnClickListener { binding.controls.isVisible = !binding.controls.isVisible }
        val swipe = GestureDetector(this, Swipe(navigateCallback()))
        binding.photo.setOnTouchListener { _, e -> swipe.onTouchEvent(e); false }

        binding.btnSave.setOnClickListener {
            photos.getOrNull(index)?.let { save.launch("${tLabel(it.deviceId)}-${it.hash.take(12)}.jpg") }
        }
        binding.btnMore.setOnClickListener { showAbout() }
        binding.btnDay.setOnClickListener {
            photos.getOrNull(index)?.let {
                GalleryActivity.open(this, it.deviceId, tLabel(it.deviceId).toString(), day = it.takenAt, direct = true, focus = it.hash)
            }
        }
        binding.btnAllPhotos.setOnClickListener {
            photos.getOrNull(index)?.let { GalleryActivity.open(this, it.deviceId, tLabel(it.deviceId).toString()) }
        }
        binding.btnProof.addOnCheckedChangeListener { _, _ -> renderOverlays() }
        binding.btnZones.addOnCheckedChangeListener { _, _ -> renderOverlays() }
        binding.btnPixels.setOnClickListener {
            displayOriginal = binding.btnPixels.isChecked
            val photo = photos.getOrNull(index) ?: return@setOnClickListener
            if (displayOriginal) fetchOriginal() else { fetching?.cancel(); showScreen(photo) }
        }
        binding.btnObjects.setOnClickListener { showObjects() }
        binding.btn3d.setOnClickListener { toggleScene() }
        binding.scene.setOnLabels { binding.sceneLabels.show(it) }

        show(intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(photos.indices))
    }

    override fun onResume() {
        super.onResume()
        binding.scene.onResume()
    }

    override fun onPause() {
        binding.scene.onPause()
        super.onPause()
    }

    /** Shows photo [i]: its image, counter and caption at once, then what its metadata tells. */
    private fun show(i: Int) {
        index = i
        val photo = photos[i]
        reading?.cancel()
        fetching?.cancel()
        event = null
        fromMetadata = false
        proof = null
        recognition = null
        screenShown = false
        binding.counter.text = "${i + 1} / ${maxOf(rangeTotal, photos.size)}"
        binding.caption.text = caption(photo, null)
        binding.cause.text = ""
        binding.sceneHost.isVisible = false
        binding.photo.zones = emptyList()
        binding.btnPixels.isChecked = displayOriginal
        renderOverlays()
        if (displayOriginal) fetchOriginal() else showScreen(photo)
        reading = lifecycleScope.launch { ApplyPhotoEventAction(photo, this@PhotoViewActivity).execute() }

        // Near the end of the list, the range's next page is read, until the range is walked.
        val r = range
        if (r != null && i >= photos.size - 2 && rangeTotal != photos.size && paging?.isActive != true) {
            paging = lifecycleScope.launch { pageMore(r, rangeNext) }
        }
    }

    /** Moves [step] photos on through the list (back when negative); nothing past either end. */
    internal fun navigate(step: Int) {
        val next = index + step
        if (next in photos.indices) show(next)
    }

    // Bound reference to navigate(), usable as an (Int) -> Unit callback.
    internal fun navigateCallback(): (Int) -> Unit = ::navigate

    /** Who the photo is from, when it was taken and what took it. */
    private fun caption(photo: FleetPhoto, event: PhotoEvent?): String = listOfNotNull(
        tLabel(photo.deviceId),
        photo.siteName,
        Ago.dateTime(photo.takenAt),
        event?.label ?: photo.originLabel,
        event?.nightLabel,
    ).joinToString(" · ")

    /** The screen-size image, with the original as its fallback ([PhotoImageListener]). */
    private fun showScreen(photo: FleetPhoto) {
        val startedAt = System.currentTimeMillis()
        Coil.imageLoader(this).enqueue(
            ImageRequest.Builder(this).data(photo.screenUrl).target(binding.photo)
                // The scene lays this bitmap over its model, which a hardware bitmap cannot be, nor
                // a crossfade's drawable.
                .allowHardware(false).crossfade(false)
                .listener(PhotoImageListener(photo, this, this, photo, startedAt))
                .build(),
        )
    }

    /** Reads the current photo's original and shows it in place of the screen-size image. */
    internal fun fetchOriginal() {
        val photo = photos.getOrNull(index) ?: return
        binding.btnPixels.isChecked = true
        fetching?.cancel()
        fetching = lifecycleScope.launch {
            val bytes = runCatchingCancellable { originalBytes(photo, ::showFetchProgress) }
                .getOrElse {
                    AppLog.w("Gallery", "photo ${photo.hash.take(8)}: original unavailable: ${it.javaClass.simpleName}: ${it.message}")
                    binding.cause.setText(R.string.photo_load_failed)
                    // A screen-size image already shown stays; otherwise the photo reads as broken.
                    if (!screenShown) binding.photo.setImageResource(R.drawable.ic_broken_image)
                    return@launch
                }
            val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            // A screen-size load still under way would draw over the original.
            binding.photo.dispose()
            binding.photo.setImageBitmap(bitmap)
            binding.cause.text = ""
        }
    }

    /** The original JPEG of [photo]; the last one read is kept for Save and the record. */
    private suspend fun originalBytes(photo: FleetPhoto, progress: suspend (Long, Long) -> Unit): ByteArray {
        original?.takeIf { it.first == photo.hash }?.let { return it.second }
        return withContext(Dispatchers.IO) { downloadPhoto(photo.url, progress) }
            .also { original = photo.hash to it }
    }

    // Shows the download progress of the full-resolution photo in the status text.
    internal fun showFetchProgress(received: Long, total: Long) {
        // A total of -1 means the length is unknown. Example: 3 MiB of 6 MiB shows "50% · 6.0 MB".
        // Locale.US forces a dot as the decimal separator.
        binding.cause.text = if (total > 0) {
            "Full resolution… ${received * 100 / total}% · ${"%.1f".format(Locale.US, total / 1048576.0)} MB"
        } else {
            "Full resolution… ${received / 1024} KB"
        }
    }

    // Shows the download progress of the event record in the status text.
    internal fun showRecordProgress(received: Long, total: Long) {
        // A total of -1 (unknown length) shows kilobytes instead of a percentage.
        binding.cause.text = if (total > 0) {
            "Event record… ${received * 100 / total}%"
        } else {
            "Event record… ${received / 1024} KB"
        }
    }

    // Downloads one photo with a fixed size ceiling and reports progress to the
    // caller on the main thread. HTTP and size failures surface as exceptions.
    private suspend fun downloadPhoto(url: String, progress: suspend (Long, Long) -> Unit): ByteArray {
        val request = Request.Builder().url(url).build()
        PhotoCdn.client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val body = response.body ?: error("Empty photo")
            val length = body.contentLength()
            // contentLength() is -1 when the server sends no length, so this check passes and the loop
            // below enforces the ceiling.
            require(length <= MAX_FETCH_BYTES) { "Photo too large" }
            body.byteStream().use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                var total = 0L
                var reported = 0L
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // Checked before writing, so the buffer never grows past 32 MiB even if the
                    // declared length was missing or too small.
                    if (total + read > MAX_FETCH_BYTES) {
                        throw IllegalArgumentException("Photo too large")
                    }
                    out.write(buffer, 0, read)
                    total += read
                    // Reports at most once per 64 KiB, and the last partial chunk is never reported.
                    if (total - reported >= 64 * 1024) {
                        reported = total
                        withContext(Dispatchers.Main) {
                            progress(total, length)
                        }
                    }
                }
                return out.toByteArray()
            }
        }
    }

    /** Writes the photo bytes to [uri] on the IO dispatcher and reports the outcome to the user. */
    private suspend fun savePhoto(uri: Uri, bytes: ByteArray) {
        try {
            // The file write runs off the main thread; the toast and text updates run back on the
            // caller's context.
            withContext(Dispatchers.IO) { writePhotoBytes(uri, bytes) }
            // Reached only after the write succeeded.
            Toast.makeText(this, "Photo saved", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            binding.cause.text = "Save failed: ${e.message}"
        }
    }

    /** Writes the photo bytes to [uri]; throws when no output stream can be opened. */
    private fun writePhotoBytes(uri: Uri, bytes: ByteArray) {
        // use closes the stream even when write throws.
        contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IllegalStateException("File not accessible")
    }

    /** Reads the photo's metadata as a [PhotoEvent]; a failure when it can't be fetched or parsed. */
    internal suspend fun readMetadataEvent(photo: FleetPhoto): Result<PhotoEvent?> = runCatching {
        // Callers must check the Result, because nothing thrown here escapes.
        PhotoEvent.fromJpeg(metadata(photo))
    }

    /**
     * Lays the capture [event] over the current photo: its motion proof (of the same camera, and
     * not a mere reference) and the detection grid's zones, with its origin in the caption. The
     * scene and the event record come from the metadata, so only an event read there
     * ([fromMetadata]) offers them.
     */
    internal fun applyEvent(event: PhotoEvent?, fromMetadata: Boolean) {
        val photo = photos.getOrNull(index) ?: return
        this.event = event
        this.fromMetadata = fromMetadata
        val motion = event?.motion
        proof = MotionProof.parse(motion?.optJSONObject("proof"))
            ?.takeIf { event?.camera.equals(motion?.optString("camera"), ignoreCase = true) }
            ?.takeIf { motion?.optString("proofProjection") != "reference-only" }
        binding.photo.zones = event?.gridZones.orEmpty()
        // Replays the zones' blink for the new photo.
        binding.photo.blinkZones = true
        binding.caption.text = caption(photo, event)
        renderOverlays()
    }

    /** The buttons this photo offers, and the overlays of those checked. */
    private fun renderOverlays() {
        val zones = binding.photo.zones
        binding.btnProof.isVisible = proof != null
        binding.btnZones.isVisible = zones.isNotEmpty()
        binding.photo.proof = proof?.takeIf { binding.btnProof.isChecked }
        binding.photo.showZones = zones.isNotEmpty() && binding.btnZones.isChecked
        binding.btnObjects.isVisible = recognition?.found.orEmpty().isNotEmpty()
        binding.btn3d.isVisible = fromMetadata && event?.motion != null
    }

    /** The box's verdict on a motion shot: its caption under the photo's, and its objects. */
    internal suspend fun showVerdict(photo: FleetPhoto, event: PhotoEvent) {
        val r = withContext(Dispatchers.IO) { BoxVerdicts.of(applicationContext, photo, event) } ?: return
        recognition = r
        binding.caption.text = "${caption(photo, event)}\n${r.caption}"
        renderOverlays()
    }

    /** Reads the metadata of the photos on either side ahead, so a swipe finds it ready. */
    internal fun prefetchNeighbours() {
        for (n in listOf(index - 1, index + 1)) {
            val photo = photos.getOrNull(n) ?: continue
            lifecycleScope.launch { prefetchMetadata(photo) }
        }
    }

    /**
     * Warms the metadata cache for a neighbouring photo. Failures are ignored.
     */
    private suspend fun prefetchMetadata(photo: FleetPhoto) {
        // The returned metadata is discarded; only the cached copy is wanted.
        runCatching { metadata(photo) }
    }

    private suspend fun pageMore(r: Range, page: Int) {
        try {
            val next = PhotoLibrary.since(r.deviceId, r.from, TimeZone.getTimeZone(r.zoneId), page, r.pageSize)
            val known = photos.mapTo(HashSet()) { it.hash }
            if (next.photos.isEmpty()) {
                rangeTotal = photos.size                // the library is fully walked
            } else {
                // Photos already held, matched by hash, are not added a second time.
                photos = photos + next.photos.filter { it.hash !in known }
                rangeNext = page + 1                    // try the next page
            }
            // The shown total never drops below the number of photos already loaded.
            binding.counter.text = "${index + 1} / ${maxOf(rangeTotal, photos.size)}"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("Gallery", "T-${r.deviceId} page $page unreadable: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** The photo's details and, read from its metadata, its EXIF rows; the event record from there. */
    private fun showAbout() {
        val photo = photos.getOrNull(index) ?: return
        lifecycleScope.launch {
            val exif = ReadExifAction(photo).read().getOrNull()
            val size = original?.takeIf { it.first == photo.hash }?.second?.size?.toLong()
            val rows = exif?.rows(size).orEmpty().map { (name, value) -> "$name: $value" }
            val text = listOf(caption(photo, event), rows.joinToString("\n", transform = BulletPrefix))
                .filter { it.isNotBlank() }.joinToString("\n\n")
            val dialog = AlertDialog.Builder(this@PhotoViewActivity)
                .setTitle(R.string.photo_title)
                .setMessage(text)
                .setPositiveButton(R.string.close, null)
            if (fromMetadata && event?.motion != null) {
                dialog.setNeutralButton(R.string.photo_record) { _, _ -> openRecord(photo) }
            }
            dialog.show()
        }
    }

    /** Reads the original, which carries the event record, and opens the record. */
    private fun openRecord(photo: FleetPhoto) {
        fetching = lifecycleScope.launch {
            val bytes = runCatchingCancellable { originalBytes(photo, ::showRecordProgress) }
                .getOrElse {
                    binding.cause.setText(R.string.photo_load_failed)
                    return@launch
                }
            val record = withContext(Dispatchers.Default) { recordFromBytes(bytes) }
            record.onFailure {
                AppLog.w("Gallery", "photo ${photo.hash.take(8)}: event record unreadable: ${it.javaClass.simpleName}: ${it.message}")
            }
            val found = record.getOrNull() ?: run {
                binding.cause.setText(R.string.photo_record_none)
                return@launch
            }
            binding.cause.text = ""
            EventRecordActivity.open(this@PhotoViewActivity, found, "${tLabel(photo.deviceId)} · ${Ago.dateTime(photo.takenAt)}")
        }
    }

    // Parses the event record from the photo bytes; a failure is kept inside the Result.
    private fun recordFromBytes(bytes: ByteArray): Result<EventRecord?> = runCatching {
        // runCatching catches any Throwable, including errors, and returns it as a failure.
        EventRecord.fromPhoto(bytes)
    }

    /** The objects the box found on the photo. */
    private fun showObjects() {
        val found = recognition?.found.orEmpty()
        AlertDialog.Builder(this)
            .setTitle(R.string.photo_objects)
            .setMessage(found.joinToString("\n") { foundLabel(it) })
            .setPositiveButton(R.string.close, null)
            .show()
    }

    private fun foundLabel(f: Found): CharSequence {
        val name = ObjectKind.name(f.cocoClass)
        // Confidence is a fraction, so 0.874 rounds to "87%".
        val pct = "${Math.round(f.confidence * 100)}%"
        val seen = if (f.parked) " (already there)" else ""
        return "• $name $pct$seen"
    }

    /**
     * The scene in 3D: the box's own scene of the shot, inline, with the zones of its camera, the
     * objects it found and the photo laid over it; a shot without one opens its camera's scene
     * screen instead.
     */
    private fun toggleScene() {
        val photo = photos.getOrNull(index) ?: return
        if (binding.sceneHost.isVisible) {
            binding.sceneHost.isVisible = false
            return
        }
        val camera = event?.camera ?: ZoneDocument.detectionCamera(null)
        val found = recognition
        val box = found?.scene ?: return startActivity(SceneActivity.of(this, photo.deviceId, camera, photo, found))
        binding.cause.setText(R.string.photo_scene_building)
        reading = lifecycleScope.launch {
            val zones = zonesForCamera(photo, camera)
            val model = withContext(Dispatchers.Default) { buildScene(box, zones, SceneMarks.of(found)) }
            val image = (binding.photo.drawable as? BitmapDrawable)?.bitmap ?: run {
                binding.cause.setText(R.string.photo_load_failed)
                return@launch
            }
            binding.scene.show(model, image)
            binding.sceneHost.isVisible = true
            binding.cause.text = SceneMarks.facts(model, box)
        }
    }

    private suspend fun zonesForCamera(photo: FleetPhoto, camera: String): List<List<Pair<Double, Double>>> {
        // A failing config read counts as having no zones rather than as an error.
        val doc = runCatching { BoxConfClient(applicationContext, photo.deviceId).cached() }.getOrNull()
        val raw = doc?.values?.get("motion_zones") ?: return emptyList()
        // Zones saved for a different camera are dropped.
        val zd = ZoneDocument.parse(raw)?.takeIf { it.camera == camera } ?: return emptyList()
        return zd.zones.map { poly -> poly.points.map { it.x.toDouble() to it.y.toDouble() } }
    }

    // Builds the scene from the box scene, the zones and the marks.
    private fun buildScene(box: BoxScene, zones: List<List<Pair<Double, Double>>>, marks: List<SceneModel.Mark>) =
        SceneModel.build(box, zones, marks)

    /** Etiqueta "T-N" de una caja. */
    private fun tLabel(n: Int): CharSequence = "T-$n"

    /** A sideways fling steps through the list: leftwards to the next photo. */
    private class Swipe(private val step: (Int) -> Unit) : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // The fling must be at least twice as fast sideways as vertically.
            if (abs(vx) < 2 * abs(vy)) return false
            step(if (vx < 0) 1 else -1)
            return true
        }
    }

    /** Préfixe un bullet "•" à chaque ligne. */
    internal object BulletPrefix : (String) -> CharSequence {
        /**
         * Works as a line transform, for example in joinToString: "a" becomes "• a".
         */
        override fun invoke(line: String) = "• $line"
    }

    // Sorts files newest first by their last-modified time.
    private class LastModifiedDescending<T> : Comparator<File> {
        /**
         * b is compared before a, so newer timestamps sort first.
         */
        override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
    }

    /** Parses the photo's EXIF for the about view. */
    internal class ReadExifAction(private val photo: FleetPhoto) {
        /**
         * Any exception from parsing is returned as a failed Result rather than thrown.
         */
        suspend fun read(): Result<PhotoExif?> = runCatching {
            PhotoExif.fromJpeg(metadata(photo))
        }
    }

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
            val metadataEvent = withContext(Dispatchers.IO) { activity.readMetadataEvent(photo) }
            metadataEvent.onFailure {
                AppLog.w(
                    "Gallery",
                    "photo ${photo.hash.take(8)}: metadata unreadable: " +
                        "${it.javaClass.simpleName}: ${it.message}",
                )
            }
            // Unreadable metadata falls back to the origin event, which may itself yield null.
            val event = metadataEvent.getOrNull() ?: PhotoEvent.fromOrigin(photo.originEvent)
            activity.applyEvent(event, metadataEvent.isSuccess)
            activity.prefetchNeighbours()
            // The verdict needs both a motion event and readable metadata, so a fallback event never
            // shows one.
            if (event?.motion != null && metadataEvent.isSuccess) activity.showVerdict(photo, event)
        }
    }

    /** The 1080p frame's load listener — success logs timing and data source, error falls back to the original. */
    internal class PhotoImageListener(
        private val requestedPhoto: FleetPhoto,
        private val activity: PhotoViewActivity,
        activityCopy: PhotoViewActivity,
        private val shownPhoto: FleetPhoto,
        private val startedAt: Long,
    ) : ImageRequest.Listener {
        override fun onStart(request: ImageRequest) = Unit

        override fun onCancel(request: ImageRequest) = Unit

        override fun onError(request: ImageRequest, result: ErrorResult) {
            AppLog.w(
                "Gallery",
                "photo ${requestedPhoto.hash.take(8)}: 1080p unavailable " +
                    "(${result.throwable.javaClass.simpleName}: ${result.throwable.message}), " +
                    "falling back to the original",
            )
            // Fall back only if the requested photo is still the one at the current index, so swiping
            // away never fetches an original nobody sees.
            if (activity.photos.getOrNull(activity.index)?.hash == requestedPhoto.hash) {
                activity.displayOriginal = true
                activity.fetchOriginal()
            }
        }

        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
            // Only a successful 1080p load marks the screen as shown; errors and cancels leave the
            // flag untouched.
            activity.screenShown = true
            AppLog.i(
                "Gallery",
                "photo ${shownPhoto.hash.take(8)}: 1080p shown in " +
                    "${System.currentTimeMillis() - startedAt} ms (${result.dataSource})",
            )
        }
    }
}
