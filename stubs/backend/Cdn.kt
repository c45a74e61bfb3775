/*
 * Part of the backend STAND-IN (see BackendStandIn): the photo CDN, reached with the `link.cdn`
 * setting (else at the backend's address). GET /photos/{original|screen|thumb}/{hash}.jpg answers,
 * with no session, a JPEG of the photo that a device's schedule in FleetData took under that hash:
 * a plain image, the photo's size for `original`, SCREEN_WIDTH or THUMB_WIDTH wide (same aspect)
 * for the others, whose header carries what a box writes, computed from the photo and its
 * schedule (`eventType`, `camera`, `recognition`):
 *  - EXIF (APP1 "Exif"): maker, camera model, firmware, time taken with its offset, colour space;
 *  - the capture event: a timelapse photo's cron event base64 in the `dvb:Event` element of an XMP
 *    packet (APP1); a detection photo's motion event in `DVBEVENT` APP9 chunks, with its grid
 *    zones, its motion proof (gray8-base64, the zones' pixels moving) and the box's recognition
 *    block (the schedule's `recognition` class, framed on the zones in fractions of the photo,
 *    with its scene: see CdnScene; a list of classes is taken in turn, photo after photo of the
 *    schedule, "moved" being a movement the box followed with nothing recognised, and "" no
 *    block); then, for some, the track record in `DVBTRACK` APP9 chunks (see CdnTrack).
 * A detection's zones follow from its hash: two neighbouring cells of the 4 × 3 grid.
 */
package stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import stubs.backend.BoxJpeg.ascii
import stubs.backend.BoxJpeg.exifSegment
import stubs.backend.BoxJpeg.ifd
import stubs.backend.BoxJpeg.long
import stubs.backend.BoxJpeg.segment
import stubs.backend.BoxJpeg.short
import stubs.backend.BoxJpeg.size
import stubs.backend.BoxJpeg.xmp

class Cdn(private val fleet: FleetData) {

    /** The JPEG for a /photos/{size}/{hash}.jpg path, or null when no photo has that hash. */
    fun get(path: String): ByteArray? {
        val (size, file) = path.removePrefix("/photos/").split('/').takeIf { it.size == 2 } ?: return null
        val (device, photo) = fleet.photo(file.removeSuffix(".jpg")) ?: return null
        val w = photo.getInt("width").coerceAtLeast(1)
        val h = photo.getInt("height").coerceAtLeast(1)
        val width = when (size) {
            "original" -> w
            "screen" -> minOf(w, SCREEN_WIDTH)
            "thumb" -> minOf(w, THUMB_WIDTH)
            else -> return null
        }
        return jpeg(width, maxOf(1, h * width / w), photo, header(device, photo))
    }

    /** The image, a plain shade of the photo's hash, with [segments] right after its SOI. */
    private fun jpeg(width: Int, height: Int, photo: JSONObject, segments: List<ByteArray>): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(photo.getString("hash").take(6).toInt(16))
            fillRect(0, 0, width, height)
            dispose()
        }
        val plain = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(plain, 0, 2)
        segments.forEach(out::write)
        out.write(plain, 2, plain.size - 2)
        return out.toByteArray()
    }

    private fun header(device: JSONObject, photo: JSONObject): List<ByteArray> {
        val schedule = device.getJSONObject("photos")
        val camera = schedule.optString("camera", "main")
        val taken = OffsetDateTime.parse(photo.getString("estimatedDate"))
        val exif = exif(camera, "dvbcam-core5 ${device.optString("firmwareVersionLog")}", taken)
        val event = JSONObject().put("camera_type", camera).put("datetime", taken.toString())
        if (photo.optString("eventType") != "detection") {
            return listOf(exif, xmp(event.put("source", "cron").toString()))
        }
        val zones = zones(photo.getString("hash"))
        val motion = JSONObject().put("camera", camera).put("positiveGridZones", JSONArray(zones))
            .put("proof", proof(zones))
        recognition(schedule, photo).takeIf { it.isNotBlank() }?.let { cls ->
            val w = photo.getDouble("width")
            val h = photo.getDouble("height")
            val left = zones.minOf { it % 4 } * w / 4
            val top = zones.minOf { it / 4 } * h / 3
            val right = (zones.maxOf { it % 4 } + 1) * w / 4
            val bottom = (zones.maxOf { it / 4 } + 1) * h / 3
            motion.put("recognition", JSONObject().put("reason", REASONS[cls] ?: cls).put("transmit", true)
                .put("objects", JSONArray().apply { if (cls != "moved") put(JSONObject().put("class", cls).put("confidence", 0.87)
                    .put("box", JSONArray(listOf(left / w, top / h, right / w, bottom / h)))) })
                .apply { if (cls == "moved") put("track", JSONObject().put("verdict", "moved")) })
        }
        motion.optJSONObject("recognition")?.let { CdnScene.add(it, photo) }
        event.put("source", "motion").put("data", JSONObject().put("motion", motion))
        val json = event.toString().toByteArray()
        val parts = json.toList().chunked(CHUNK).map { it.toByteArray() }
        return listOf(exif) + parts.mapIndexed { i, part ->
            segment(0xE9, "DVBEVENT\u0000".toByteArray() + byteArrayOf((i + 1).toByte(), parts.size.toByte()) + part)
        } + CdnTrack.segments(photo, motion)
    }

    /** The schedule's recognition class for [photo]: a list's classes go in turn, one a photo slot. */
    private fun recognition(schedule: JSONObject, photo: JSONObject): String {
        val classes = schedule.optJSONArray("recognition") ?: return schedule.optString("recognition")
        val slot = Duration.between(LocalDateTime.parse(schedule.getString("from")), LocalDateTime.parse(photo.getString("siteDate")))
            .toMinutes() / schedule.getLong("everyMinutes")
        return classes.getString((slot % classes.length()).toInt())
    }

    /** Two neighbouring cells of one grid row, from the hash's first bytes. */
    private fun zones(hash: String): List<Int> {
        val first = hash.substring(2, 4).toInt(16) % 3 * 4 + hash.substring(0, 2).toInt(16) % 3
        return listOf(first, first + 1)
    }

    /** A PROOF_W × PROOF_H luminance frame whose pixels inside [zones] moved. */
    private fun proof(zones: List<Int>): JSONObject {
        val y = ByteArray(PROOF_W * PROOF_H) { (it % PROOF_W * 255 / PROOF_W).toByte() }
        val moving = (0 until PROOF_W * PROOF_H).filter { i ->
            (i / PROOF_W * 3 / PROOF_H) * 4 + (i % PROOF_W * 4 / PROOF_W) in zones
        }
        return JSONObject().put("width", PROOF_W).put("height", PROOF_H).put("rotation", 0)
            .put("encoding", "gray8-base64").put("image", Base64.getEncoder().encodeToString(y))
            .put("positivePixels", JSONArray(moving))
    }

    /** The EXIF a box writes: maker, camera, firmware, orientation, time taken with its offset, colour space. */
    private fun exif(camera: String, software: String, taken: OffsetDateTime): ByteArray {
        fun ifd0Tags(exifAt: Int) = listOf(ascii(0x010F, "Elsavik"), ascii(0x0110, "DVB-CAM $camera"),
            short(0x0112, 1), ascii(0x0131, software), long(0x8769, exifAt))
        val local: LocalDateTime = taken.toLocalDateTime()
        val exif = listOf(ascii(0x9003, local.format(DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"))),
            ascii(0x9011, taken.offset.id.replace("Z", "+00:00")), short(0xA001, 1))
        val exifAt = 8 + size(ifd0Tags(0))
        return exifSegment(ifd(8, ifd0Tags(exifAt)), ifd(exifAt, exif))
    }

    companion object {
        const val SCREEN_WIDTH = 1280
        const val THUMB_WIDTH = 320
        private const val PROOF_W = 64
        private const val PROOF_H = 36
        /** The most event bytes one APP9 segment carries. */
        private const val CHUNK = 16_000
        /** The box's reason for a class it recognised. */
        private val REASONS = mapOf("car" to "newVehicle", "dog" to "animal")
    }
}
