/*
 * Loads a recorded event from a zip, either given directly or rebuilt from signed APP9 segments
 * inside a JPEG. fromPhoto runs extract to join those chunks back into zip bytes, then parse.
 * parse unpacks every zip entry, reads event.json and cuts the looks.gray binary into one
 * CELLS-byte grid per look. The record keeps the raw zip and JSON next to the typed looks and
 * picks. upright maps upright coordinates back into the stored grid orientation using rotation.
 */
package com.elsavik.link.recognition

import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * An event read back from a recorded event zip: [event] (event.json) plus the grid
 * binaries and pick images stored beside it.
 */
class EventRecord(
    val event: JSONObject,
    val background: ByteArray,
    val looks: List<Look>,
    val picks: List<Pick>,
    /** event.json's grid.rotation (degrees) — 0 = upright. */
    val rotation: Int,
    /** event.json's grid.pixelThreshold (25 when absent). */
    val pixelThreshold: Int,
    /** The original record zip. */
    val zip: ByteArray,
) {
    /**
     * grid is one CELLS-byte slice in recorded orientation, so read it through upright rather than
     * indexing it directly.
     */
    class Look(val tMs: Long, val grid: ByteArray, val gain: Double, val changed: Int, val footprint: Footprint?)
    class Pick(
        val tMs: Long, val window: DoubleArray, val input: Int, val inferenceMs: Long,
        val detections: List<Detection>, val jpeg: ByteArray?,
    )
    /** One entry of event.json picks[].detections. */
    data class Detection(val cls: String, val confidence: Double, val box: Box, val selected: Boolean, val counted: Boolean)
    /** The motion footprint of a look. */
    data class Footprint(val cx: Double, val cy: Double, val left: Double, val top: Double,
                         val right: Double, val bottom: Double, val cells: Int,
                         val gridWidth: Int, val gridHeight: Int)

    /** event.json's tuning object, or empty when absent. */
    val tuning: JSONObject get() = event.optJSONObject("tuning") ?: JSONObject()
    /** event.json's watch object, or empty when absent. */
    val watch: JSONObject get() = event.optJSONObject("watch") ?: JSONObject()
    /**
     * event.json's verdict object, or empty when absent; like tuning and watch, the empty object
     * is new on each get, so writes to it are not kept.
     */
    val verdict: JSONObject get() = event.optJSONObject("verdict") ?: JSONObject()

    /** Grid size (width to height) once re-oriented upright. */
    val uprightSize: Pair<Int, Int>
        get() = if (rotation % 180 == 0) WIDTH to HEIGHT else HEIGHT to WIDTH

    /** The value of a recorded grid cell at upright coordinates ([x], [y]). */
    fun upright(grid: ByteArray, x: Int, y: Int): Int {
        // Maps upright coordinates back to the stored orientation. For example, with rotation 90
        // the upright grid is 30 by 40, and upright (0, 0) reads stored (0, 29), which is index
        // 1160. Any other rotation value falls through to the identity mapping.
        val (sx, sy) = when (rotation) {
            90 -> y to (HEIGHT - 1 - x); 180 -> (WIDTH - 1 - x) to (HEIGHT - 1 - y)
            270 -> (WIDTH - 1 - y) to x
            else -> x to y
        }
        // Grid bytes are signed, so the mask returns 0..255.
        return grid[sy * WIDTH + sx].toInt() and 0xff
    }

    companion object {
        const val WIDTH = 40    // grid width in cells
        const val HEIGHT = 30   // grid height in cells
        const val CELLS = WIDTH * HEIGHT

        /** Rebuilds the record zip from a photo's signed APP9 chunks.
         *  Indices must run contiguously 1..total. */
        fun extract(jpeg: ByteArray): ByteArray? {
            // Scanning starts after the 2-byte start-of-image marker.
            var p = 2
            if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
            val chunks = sortedMapOf<Int, ByteArray>()
            var total = 0
            // Each segment is FF, a marker byte, then a 2-byte big-endian length that counts
            // itself but not the marker bytes, so the next segment starts at p + 2 + len.
            while (p + 4 <= jpeg.size && jpeg[p] == 0xFF.toByte()) {
                val m = jpeg[p + 1].toInt() and 0xff
                if (m == 0xD9 || m == 0xDA) break       // end of image / start of scan
                val len = ((jpeg[p + 2].toInt() and 0xff) shl 8) or (jpeg[p + 3].toInt() and 0xff)
                // The payload is the signature, an index byte, a total byte, then chunk data. A
                // minimum length of SIGNATURE.size + 4 covers the two length bytes, the signature,
                // the index and the total.
                if (m == MARKER && len >= SIGNATURE.size + 4 && p + 2 + len <= jpeg.size &&
                    SIGNATURE.indices.all { jpeg[p + 4 + it] == SIGNATURE[it] }) {
                    // total comes from the last matching segment, and a repeated index overwrites
                    // the earlier chunk.
                    total = jpeg[p + 4 + SIGNATURE.size + 1].toInt() and 0xff
                    chunks[jpeg[p + 4 + SIGNATURE.size].toInt() and 0xff] =
                        jpeg.copyOfRange(p + 4 + SIGNATURE.size + 2, p + 2 + len)
                }
                p += 2 + len
            }
            // Keys come back in ascending order, so this requires exactly 1..total. For example,
            // chunks 1 and 3 with total 3 give [1, 3], which is not [1, 2, 3], so the result is
            // null.
            if (total == 0 || chunks.keys.toList() != (1..total).toList()) return null
            val out = ByteArrayOutputStream()
            for (c in chunks.values) out.write(c)
            return out.toByteArray()
        }

        /**
         * Returns null only when extract fails. parse can still throw on a bad zip or a missing
         * event.json.
         */
        fun fromPhoto(jpeg: ByteArray): EventRecord? = extract(jpeg)?.let { parse(it) }

        /**
         * Missing numbers read as NaN or 0. An absent grid array falls back to WIDTH by HEIGHT.
         */
        private fun footprint(f: JSONObject): Footprint? {
            val box = f.optJSONArray("box") ?: return null
            val grid = f.optJSONArray("grid")
            return Footprint(
                f.optDouble("cx"), f.optDouble("cy"),
                box.optDouble(0), box.optDouble(1), box.optDouble(2), box.optDouble(3),
                f.optInt("cells"),
                grid?.optInt(0) ?: WIDTH, grid?.optInt(1) ?: HEIGHT)
        }

        fun parse(zip: ByteArray): EventRecord {
            val entries = mutableMapOf<String, ByteArray>()
            ZipInputStream(zip.inputStream()).use { z ->
                while (true) {
                    val e = z.nextEntry ?: break
                    // A repeated entry name keeps the last copy.
                    entries[e.name] = z.readBytes()
                }
            }
            val event = JSONObject(entries["event.json"]?.toString(Charsets.UTF_8)
                ?: error("No event.json in the record"))
            val grid = event.optJSONObject("grid") ?: JSONObject()
            val looksBin = entries["looks.gray"] ?: ByteArray(0)
            val looks = event.optJSONArray("looks")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Look i always uses slice i, so a skipped non-object entry still uses up its
                    // slot.
                    val start = i * CELLS
                    // A look whose slice would run past looks.gray is dropped. For example, with 3
                    // looks and 2400 bytes, the third needs bytes 2400..3599 and is dropped.
                    if (start + CELLS > looksBin.size) return@mapNotNull null
                    Look(o.optLong("t"), looksBin.copyOfRange(start, start + CELLS),
                        o.optDouble("gain", 1.0), o.optInt("changed"),
                        o.optJSONObject("footprint")?.let(::footprint))
                }
            }.orEmpty()
            val picks = event.optJSONArray("picks")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val p = arr.optJSONObject(i) ?: return@mapNotNull null
                    val w = p.optJSONArray("window")
                    val dets = p.optJSONArray("detections")
                    Pick(p.optLong("t"), DoubleArray(4) { w?.optDouble(it) ?: 0.0 },
                        p.optInt("input"), p.optLong("inferenceMs"),
                        (0 until (dets?.length() ?: 0)).mapNotNull { d ->
                            val o = dets?.optJSONObject(d) ?: return@mapNotNull null
                            // Detections without a box are dropped.
                            val b = o.optJSONArray("box") ?: return@mapNotNull null
                            Detection(o.optString("class"), o.optDouble("confidence"),
                                Box(b.optDouble(0), b.optDouble(1), b.optDouble(2), b.optDouble(3)),
                                o.optBoolean("selected"), o.optBoolean("counted"))
                        },
                        p.optString("image").takeIf { it.isNotBlank() && it != "null" }?.let { entries[it] })
                }
            }.orEmpty()
            // A background that is missing or not exactly CELLS bytes is replaced with all zeros.
            return EventRecord(event, entries["background.gray"]?.takeIf { it.size == CELLS } ?: ByteArray(CELLS),
                looks, picks, grid.optInt("rotation"), grid.optInt("pixelThreshold", 25), zip)
        }

        /** APP9 chunk signature — "DVBTRACK\0", followed by the chunk index and the chunk total. */
        private val SIGNATURE = "DVBTRACK\u0000".toByteArray(Charsets.US_ASCII)
        private const val MARKER = 0xE9
    }
}
