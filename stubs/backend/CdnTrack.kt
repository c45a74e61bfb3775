/*
 * Part of the backend STAND-IN (see BackendStandIn and Cdn): the track record a box keeps of a
 * detection, for the photos whose hash starts with an even byte. It is a zip in `DVBTRACK` APP9
 * chunks (index, total) as recognition/EventRecord reads it: event.json (verdict, grid, looks with
 * their footprints, the pick and its detections, tuning, watch), looks.gray (one 40 × 30 luminance
 * grid a look), background.gray and the pick's JPEG. Computed from the photo's motion event: the
 * background is the motion proof's gradient; over LOOKS looks a body of BODY_W × BODY_H cells
 * crosses its grid zones from left to right; the pick is the last look, with the recognition
 * block's objects.
 */
package stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object CdnTrack {

    private const val W = 40
    private const val H = 30
    private const val LOOKS = 6
    private const val STEP_MS = 250L
    private const val BODY_W = 4
    private const val BODY_H = 8
    private const val CHUNK = 16_000

    /** The record's APP9 segments for [photo] with its [motion] event; none for the others. */
    fun segments(photo: JSONObject, motion: JSONObject): List<ByteArray> {
        if (photo.getString("hash").take(2).toInt(16) % 2 != 0) return emptyList()
        val zones = motion.getJSONArray("positiveGridZones").let { a -> (0 until a.length()).map { a.getInt(it) } }
        val background = ByteArray(W * H) { (it % W * 255 / W).toByte() }
        // The zones' span in grid cells: 10 × 10 cells a zone of the 4 × 3 grid.
        val left = zones.minOf { it % 4 } * W / 4
        val right = (zones.maxOf { it % 4 } + 1) * W / 4
        val top = zones.minOf { it / 4 } * H / 3
        val bodyTop = top + (H / 3 - BODY_H) / 2
        val looks = JSONArray()
        val grids = ByteArrayOutputStream()
        for (i in 0 until LOOKS) {
            val bodyLeft = left + (right - left - BODY_W) * i / (LOOKS - 1)
            val grid = background.copyOf()
            for (y in bodyTop until bodyTop + BODY_H) for (x in bodyLeft until bodyLeft + BODY_W) {
                val bg = background[y * W + x].toInt() and 0xff
                grid[y * W + x] = (if (bg < 128) bg + 100 else bg - 100).toByte()
            }
            grids.write(grid)
            looks.put(JSONObject().put("t", i * STEP_MS).put("gain", 1.0).put("changed", BODY_W * BODY_H)
                .put("footprint", JSONObject().put("cx", bodyLeft + BODY_W / 2.0).put("cy", bodyTop + BODY_H / 2.0)
                    .put("box", JSONArray(listOf(bodyLeft, bodyTop, bodyLeft + BODY_W, bodyTop + BODY_H)))
                    .put("cells", BODY_W * BODY_H).put("grid", JSONArray(listOf(W, H)))))
        }
        val recognition = motion.optJSONObject("recognition")
        val objects = recognition?.optJSONArray("objects") ?: JSONArray()
        val detections = JSONArray((0 until objects.length()).map { objects.getJSONObject(it) }.map { o ->
            JSONObject().put("class", o.getString("class")).put("confidence", o.getDouble("confidence"))
                .put("box", o.getJSONArray("box")).put("selected", true).put("counted", true)
        })
        val event = JSONObject()
            .put("verdict", JSONObject().put("decision", "sent").put("reason", recognition?.optString("reason") ?: "moved"))
            .put("grid", JSONObject().put("rotation", 0).put("pixelThreshold", 25))
            .put("looks", looks)
            .put("picks", JSONArray().put(JSONObject().put("t", (LOOKS - 1) * STEP_MS)
                .put("window", JSONArray(listOf(left.toDouble() / W, top.toDouble() / H, right.toDouble() / W, (top + H / 3.0) / H)))
                .put("input", 640).put("inferenceMs", 180).put("detections", detections).put("image", "pick-1.jpg")))
            .put("tuning", JSONObject().put("motion_sensitivity", "standard").put("motion_cooldown_ms", 10000))
            .put("watch", JSONObject().put("camera", motion.getString("camera")).put("zones", JSONArray(zones)))
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                fun entry(name: String, data: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
                entry("event.json", event.toString().toByteArray())
                entry("looks.gray", grids.toByteArray())
                entry("background.gray", background)
                entry("pick-1.jpg", pick(photo))
            }
        }.toByteArray()
        val parts = zip.toList().chunked(CHUNK).map { it.toByteArray() }
        return parts.mapIndexed { i, part ->
            val payload = "DVBTRACK\u0000".toByteArray() + byteArrayOf((i + 1).toByte(), parts.size.toByte()) + part
            byteArrayOf(0xFF.toByte(), 0xE9.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) + payload
        }
    }

    /** The pick's JPEG: a small image of the photo's shade. */
    private fun pick(photo: JSONObject): ByteArray {
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(photo.getString("hash").take(6).toInt(16))
            fillRect(0, 0, 160, 120)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
