/*
 * Extracts display metadata from a JPEG byte array and formats it as labelled text rows.
 * `fromJpeg` walks the marker segments up to the start of scan. It takes image size and encoding
 * from the SOF header, sets flags for XMP, ICC and APP10 segments, and hands an Exif APP1 payload
 * to `readTiff`. `readTiff` uses the private `Tiff` reader to decode IFD0 and the Exif and GPS
 * sub-IFDs into a copy of the partly filled result. `rows` then turns the fields into display
 * pairs, using the companion's formatting helpers.
 */
package com.elsavik.link.fleet

import java.util.Locale

/** Metadata read out of a JPEG. Pure Kotlin: walks the JPEG segments and the EXIF data itself. */
data class PhotoExif(
    val width: Int? = null,
    val height: Int? = null,
    val encoding: String? = null,       // "baseline" / "progressive"
    val bitsPerSample: Int? = null,
    val components: Int? = null,
    val subsampling: String? = null,

    val make: String? = null,
    val model: String? = null,
    val lens: String? = null,
    val software: String? = null,
    val artist: String? = null,
    val takenAt: String? = null,        // "24/07/1930 19:06:00"
    val orientation: Int? = null,

    val exposureSeconds: Double? = null,
    val fNumber: Double? = null,
    val iso: Long? = null,
    val exposureBias: Double? = null,
    val focalLength: Double? = null,
    val focalLength35: Long? = null,
    val flash: Long? = null,
    val whiteBalance: Long? = null,
    val colorSpace: Long? = null,

    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,

    val hasXmp: Boolean = false,
    val hasIcc: Boolean = false,
    val hasGainMap: Boolean = false
) {
    /** The non-blank rows in display order; a "Size" row is included if [fileSize] is given. */
    fun rows(fileSize: Long? = null): List<Pair<String, String>> = buildList {
        // Dimensions need both sides; for example 4000 × 3000 gives "12.0 MP" and ratio "4:3".
        if (width != null && height != null) {
            val mp = "%.1f".format(Locale.US, width * height / 1_000_000.0)
            add("Dimensions" to "$width × $height px · $mp MP · ${ratio(width, height)}")
        }
        // With 3 components and no subsampling string, the trim leaves plain "YCbCr".
        add("File" to listOfNotNull(
            "JPEG",
            encoding,
            bitsPerSample?.let { "$it bits" },
            components?.let { if (it == 1) "grayscale" else if (it == 3) "YCbCr ${subsampling.orEmpty()}".trim() else "$it components" }
        ).joinToString(" · "))
        // Rows are added even with null values; the filter at the end drops every null or blank
        // one, so only "File" (always starting with "JPEG") is certain to appear.
        add("Size" to fileSize?.let(::bytes))
        add("Taken" to takenAt)
        add("Camera" to listOfNotNull(make, model).joinToString(" ").takeIf { it.isNotBlank() })
        add("Lens" to lens)
        add("Exposure" to exposureSeconds?.let(::shutter))
        add("Aperture" to fNumber?.let { "f/" + "%.1f".format(Locale.US, it) })
        add("ISO" to iso?.toString())
        add("Exposure bias" to exposureBias?.takeIf { it != 0.0 }?.let { "%+.1f EV".format(Locale.US, it) })
        add("Focal length" to listOfNotNull(
            focalLength?.let { "%.1f mm".format(Locale.US, it) },
            focalLength35?.takeIf { it > 0 }?.let { "$it mm eq. 35 mm" }
        ).joinToString(" · "))
        // Only bit 0 of the flash value decides "Fired"; other bits are ignored.
        add("Flash" to flash?.let { if (it and 1L == 1L) "Fired" else "Off" })
        add("White balance" to whiteBalance?.let { if (it == 0L) "Auto" else "Manual" })
        add("Orientation" to orientation?.let(::orientationName))
        add("Colour" to listOfNotNull(
            colorSpace?.let { if (it == 1L) "sRGB" else if (it == 0xFFFFL) "Uncalibrated" else "space $it" },
            if (hasIcc) "ICC profile" else null,
            if (hasGainMap) "HDR gain map" else null
        ).joinToString(" · "))
        if (latitude != null && longitude != null)
            add("GPS" to "%.6f, %.6f".format(Locale.US, latitude, longitude) +
                (altitude?.let { " · %.0f m".format(Locale.US, it) } ?: ""))
        add("Software" to software)
        add("Author" to artist)
        add("Box metadata" to if (hasXmp) "XMP present" else null)
    }.filter { !it.second.isNullOrBlank() }.map { it.first to it.second!! }

    /**
     * Each segment handler replaces `out` with a copy, so later segments overwrite fields set by
     * earlier ones.
     */
    companion object {
        fun fromJpeg(bytes: ByteArray): PhotoExif? {
            // Anything not starting with the SOI bytes FF D8 is rejected as null rather than
            // returned as an empty result.
            if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
            var out = PhotoExif()
            var i = 2
            // Four bytes are needed: the two marker bytes and a two-byte length.
            while (i + 4 <= bytes.size) {
                // A byte other than 0xFF where a marker should be means the segment chain is lost,
                // so parsing stops with what was found so far.
                if (bytes[i].toInt() and 0xFF != 0xFF) break
                val marker = bytes[i + 1].toInt() and 0xFF
                // skip fill bytes
                if (marker == 0xFF) { i++; continue }
                i += 2
                // These markers carry no length field, so only the two marker bytes are skipped.
                if (marker == 0x01 || marker in 0xD0..0xD8) continue   // standalone markers
                // Scan data after SOS is not split into segments, so nothing past it is read.
                if (marker == 0xD9 || marker == 0xDA) break            // EOI, or start of compressed data
                val len = unsignedShortBigEndian(bytes, i)
                // The length counts its own two bytes, so a value below 2 cannot be valid.
                if (len < 2) break
                // `segEnd` is clamped to the array size so a truncated file still bounds the TIFF
                // reader.
                val segEnd = minOf(bytes.size, i + len)
                when {
                    // The TIFF header starts 8 bytes after `i`: 2 length bytes plus the 6-byte
                    // "Exif\0\0" identifier. Any exception inside `readTiff` leaves `out` as it
                    // was.
                    marker == 0xE1 && bytes.startsWith(i + 2, "Exif\u0000\u0000") ->
                        runCatching { out = readTiff(bytes, i + 8, segEnd, out) }
                    marker == 0xE1 && bytes.startsWith(i + 2, "http://ns.adobe.com/xap/1.0/") ->
                        out = out.copy(hasXmp = true)
                    marker == 0xE2 && bytes.startsWith(i + 2, "ICC_PROFILE") ->
                        out = out.copy(hasIcc = true)
                    // Any APP10 segment sets the gain-map flag; its contents are not checked.
                    marker == 0xEA ->
                        out = out.copy(hasGainMap = true)
                    // SOF layout after the length field: precision (i+2), height (i+3), width
                    // (i+5), component count (i+7). The first component's sampling byte sits at
                    // i+9.
                    marker in SOF_MARKERS && segEnd - (i + 2) >= 6 -> {
                        val bits = unsignedByteAt(bytes, i + 2)
                        val h = unsignedShortBigEndian(bytes, i + 3)
                        val w = unsignedShortBigEndian(bytes, i + 5)
                        val comps = unsignedByteAt(bytes, i + 7)
                        val enc = when (marker) {
                            // Other SOF markers are named by offset, for example 0xC9 becomes
                            // "SOF9".
                            0xC0 -> "baseline"; 0xC1 -> "extended"; 0xC2 -> "progressive"; 0xC3 -> "lossless"
                            else -> "SOF${marker - 0xC0}"
                        }
                        val sub = if (comps == 3 && segEnd - (i + 2) >= 9) subsampling(unsignedByteAt(bytes, i + 9)) else null
                        out = out.copy(
                            width = w, height = h, encoding = enc, bitsPerSample = bits,
                            components = comps, subsampling = sub
                        )
                    }
                }
                i += len
            }
            return out
        }

        /**
         * DHT, JPG and DAC occupy this range but are not frame headers.
         */
        private val SOF_MARKERS = (0xC0..0xCF).toSet() - setOf(0xC4, 0xC8, 0xCC)

        /**
         * The byte holds the luma horizontal factor in the high nibble and the vertical factor in
         * the low nibble. An unlisted value such as 0x31 is shown as hex "31".
         */
        private fun subsampling(y: Int) = when (y) { 0x11 -> "4:4:4"; 0x21 -> "4:2:2"; 0x22 -> "4:2:0"; 0x41 -> "4:1:1"; 0x12 -> "4:4:0"; else -> "%x".format(y) }

        // ── TIFF / EXIF ──────────────────────────────────────────────────────────────────────────

        private fun readTiff(b: ByteArray, tiff: Int, end: Int, base: PhotoExif): PhotoExif {
            // The two-letter byte-order mark selects little-endian ("II") or big-endian ("MM")
            // reading; an unknown mark returns `base` unchanged.
            val little = when {
                b.startsWith(tiff, "II") -> true
                b.startsWith(tiff, "MM") -> false
                else -> return base
            }
            val t = Tiff(b, tiff, end, little)
            // A failed `require` throws, and the `runCatching` in `fromJpeg` discards the whole
            // segment.
            require(t.u16(2) == 42)
            val zero = t.ifd(t.u32(4))
            // These IFD0 entries hold the offset of a sub-IFD as their first value. A missing
            // pointer gives an empty map, so every lookup in it yields null.
            val exif = (zero[0x8769] as? List<*>)?.firstOrNull()?.let { t.ifd((it as Number).toInt()) } ?: emptyMap()
            val gps  = (zero[0x8825] as? List<*>)?.firstOrNull()?.let { t.ifd((it as Number).toInt()) } ?: emptyMap()

            // Whitespace runs collapse to one space, and an empty result becomes null.
            fun str(map: Map<Int, Any>, tag: Int) = (map[tag] as? String)?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() }
            fun n(map: Map<Int, Any>, tag: Int) = (map[tag] as? List<*>)?.firstOrNull() as? Number

            // When the Exif original date is absent, the IFD0 date is used instead.
            val dateOriginal = str(exif, 0x9003) ?: str(zero, 0x0132)
            val subSec = str(exif, 0x9291)
            val offsetTime = str(exif, 0x9011) ?: str(exif, 0x9010)
            // Width and height keep values already in `base`; every other field comes only from
            // this segment, even when null.
            return base.copy(
                width = base.width ?: n(exif, 0xA002)?.toInt(),
                height = base.height ?: n(exif, 0xA003)?.toInt(),
                make = str(zero, 0x010F),
                model = str(zero, 0x0110),
                lens = str(exif, 0xA434),
                software = str(zero, 0x0131),
                artist = str(zero, 0x013B),
                takenAt = dateOriginal?.replace(Regex("^(\\d{4}):(\\d{2}):(\\d{2})"), "$3/$2/$1")
                    ?.let { if (subSec != null) "$it.$subSec" else it }
                    ?.let { if (offsetTime != null) "$it $offsetTime" else it },
                orientation = n(zero, 0x0112)?.toInt(),
                exposureSeconds = n(exif, 0x829A)?.toDouble()?.takeIf { it > 0 },
                fNumber = n(exif, 0x829D)?.toDouble()?.takeIf { it > 0 },
                iso = n(exif, 0x8827)?.toLong()?.takeIf { it > 0 },
                exposureBias = n(exif, 0x9204)?.toDouble(),
                focalLength = n(exif, 0x920A)?.toDouble()?.takeIf { it > 0 },
                focalLength35 = n(exif, 0xA405)?.toLong(),
                flash = n(exif, 0x9209)?.toLong(),
                whiteBalance = n(exif, 0xA403)?.toLong(),
                colorSpace = n(exif, 0xA001)?.toLong(),
                latitude = gpsCoordinate(gps, 0x0002, 0x0001, "S"),
                longitude = gpsCoordinate(gps, 0x0004, 0x0003, "W"),
                altitude = n(gps, 0x0006)?.toDouble()?.let { if ((n(gps, 0x0005)?.toInt() ?: 0) == 1) -it else it }
            )
        }

        /**
         * Offsets passed to the readers are relative to the TIFF header at `start`, because IFD
         * and value offsets in TIFF are counted from there.
         */
        private class Tiff(val b: ByteArray, val start: Int, val end: Int, val little: Boolean) {
            fun u16(o: Int): Int { val a = absoluteOffset(o, 2); return if (little) unsignedByteAt(b, a) or (unsignedByteAt(b, a + 1) shl 8) else unsignedShortBigEndian(b, a) }
            /**
             * Returns an Int, so values of 2^31 or more come out negative; callers mask with
             * 0xFFFFFFFF where they need unsigned values.
             */
            fun u32(o: Int): Int {
                val a = absoluteOffset(o, 4)
                return if (little) unsignedByteAt(b, a) or (unsignedByteAt(b, a + 1) shl 8) or (unsignedByteAt(b, a + 2) shl 16) or (unsignedByteAt(b, a + 3) shl 24)
                else (unsignedByteAt(b, a) shl 24) or (unsignedByteAt(b, a + 1) shl 16) or (unsignedByteAt(b, a + 2) shl 8) or unsignedByteAt(b, a + 3)
            }
            private fun absoluteOffset(o: Int, n: Int): Int {
                val absolute = start + o
                // Every read must fit inside [start, end), so offsets past the segment throw
                // instead of reading into other segments.
                require(o >= 0 && absolute + n <= end)
                return absolute
            }
            fun ifd(offset: Int): Map<Int, Any> {
                val count = u16(offset)
                // Entry counts are capped at 0x200, which bounds the loop on corrupt data.
                require(count in 0 until 0x201)
                val out = HashMap<Int, Any>()
                for (k in 0 until count) {
                    // Each entry is 12 bytes: tag (2), type (2), count (4), then an inline value
                    // or an offset (4).
                    val e = offset + 2 + k * 12
                    // An unsupported type or an out-of-range value skips just that entry.
                    val value = runCatching { value(u16(e + 2), u32(e + 4), e + 8) }.getOrNull() ?: continue
                    val tag = u16(e)
                    out[tag] = value
                }
                return out
            }
            private fun value(type: Int, count: Int, field: Int): Any? {
                // Unit sizes follow the TIFF field types; types without a size here yield null.
                val unitSize = when (type) { 1, 2, 6, 7 -> 1; 3, 8 -> 2; 4, 9 -> 4; 5, 10 -> 8; else -> return null }
                if (count !in 1..4096) return null
                // Values larger than 4 bytes are stored elsewhere, and the field holds their
                // offset. For example, 3 RATIONALs take 24 bytes and are read from that offset,
                // while 2 SHORTs fit inline.
                val o = if (unitSize * count > 4) u32(field) else field
                return when (type) {
                    1, 7 -> (0 until count).map { unsignedByteAt(b, absoluteOffset(o + it, 1)).toLong() }
                    6     -> (0 until count).map { b[absoluteOffset(o + it, 1)].toLong() }
                    // ASCII values are cut at the first NUL.
                    2     -> String(b, absoluteOffset(o, count), count).substringBefore('\u0000')
                    3     -> (0 until count).map { u16(o + it * 2).toLong() }
                    8     -> (0 until count).map { u16(o + it * 2).toShort().toLong() }
                    4     -> (0 until count).map { u32(o + it * 4).toLong() and 0xFFFFFFFFL }
                    9     -> (0 until count).map { u32(o + it * 4).toLong() }
                    5     -> (0 until count).map {
                        val num = u32(o + it * 8).toLong() and 0xFFFFFFFFL
                        val den = u32(o + it * 8 + 4).toLong() and 0xFFFFFFFFL
                        // A zero denominator is treated as 1, so the result is the numerator
                        // alone.
                        num.toDouble() / den.coerceAtLeast(1)
                    }
                    else  -> (0 until count).map {   // SRATIONAL
                        // Signed rationals use the raw Int bits, so both parts keep their sign.
                        val num = u32(o + it * 8).toInt(); val den = u32(o + it * 8 + 4).toInt().takeIf { d -> d != 0 } ?: 1
                        num.toDouble() / den
                    }
                }
            }
        }

        /**
         * Decimal degrees are degrees + minutes/60 + seconds/3600; for example 51, 30, 36 gives
         * 51.51. A reference equal to `negativeRef` (S or W) negates it.
         */
        private fun gpsCoordinate(gps: Map<Int, Any>, coord: Int, ref: Int, negativeRef: String): Double? {
            val parts = (gps[coord] as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() } ?: return null
            // Anything other than exactly three numbers gives null.
            if (parts.size != 3) return null
            val v = parts[0] + parts[1] / 60 + parts[2] / 3600
            val r = (gps[ref] as? String)?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
            return if (r.equals(negativeRef, ignoreCase = true)) -v else v
        }

        // ── helpers ──────────────────────────────────────────────────────────────────────────────

        private fun unsignedByteAt(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
        private fun unsignedShortBigEndian(b: ByteArray, i: Int) = (unsignedByteAt(b, i) shl 8) or unsignedByteAt(b, i + 1)
        /**
         * Compares each byte with a character code, so it suits ASCII identifiers only. It returns
         * false rather than reading past the end.
         */
        private fun ByteArray.startsWith(o: Int, s: String): Boolean {
            if (o + s.length > size) return false
            return s.indices.all { (this[o + it].toInt() and 0xFF) == s[it].code }
        }
        /**
         * Euclid's algorithm.
         */
        private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

        /**
         * gcd(0, 0) is 0, so the coercion keeps 0 × 0 from dividing by zero and gives "0:0".
         */
        fun ratio(w: Int, h: Int): String { val g = gcd(w, h).coerceAtLeast(1); return "${w / g}:${h / g}" }

        /** "1/984 s" or "1.5 s". */
        fun shutter(s: Double): String =
            if (s >= 1) {
                // Exposures of 1 s or more show one decimal without a trailing ".0": 2.0 gives "2
                // s" and 1.5 gives "1.5 s". Shorter times are shown as a rounded reciprocal, so
                // 0.004 gives "1/250 s".
                val t = "%.1f".format(Locale.US, s).removeSuffix(".0")
                "$t s"
            } else "1/" + Math.round(1 / s) + " s"

        /**
         * For example 1,500,000 gives "1.43 MB (1 500 000 bytes)" and 2048 gives "2 KB (2 048
         * bytes)". KB values are truncated by integer division.
         */
        fun bytes(n: Long): String {
            val short = when {
                n >= 1_048_576 -> "%.2f MB".format(Locale.US, n / 1_048_576.0)
                n >= 1_024     -> "${n / 1_024} KB"
                else           -> "$n B"
            }
            // US grouping commas are swapped for spaces.
            return short + " (" + "%,d".format(Locale.US, n).replace(',', ' ') + " bytes)"
        }

        /**
         * Maps the EXIF orientation values 1 to 8; any other value is shown as "Unknown (n)".
         */
        fun orientationName(o: Int) = when (o) {
            1 -> "Normal"; 2 -> "Mirrored"; 3 -> "Rotated 180°"; 4 -> "Mirrored vertically"
            5 -> "Mirrored and rotated"; 6 -> "Rotated 90° CW"; 7 -> "Mirrored and rotated"; 8 -> "Rotated 90° CCW"
            else -> "Unknown ($o)"
        }
    }
}
