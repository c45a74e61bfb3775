/*
 * Builds small JPEG files byte by byte and checks what PhotoEvent.fromJpeg and PhotoExif.fromJpeg
 * read out of them. jpeg() places the given segments between the start-of-image marker and a frame
 * header, a scan header, two scan bytes and the end-of-image marker. exif() and chunk() supply the
 * APP1 EXIF and APP9 event segments, and the BoxJpeg helper xmp() the APP1 XMP one. An event is
 * taken from the XMP or from a complete set of APP9 chunks, and input that is no JPEG gives null
 * from both readers.
 */
package com.elsavik.link.fleet

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BoxJpeg.Tag
import stubs.backend.BoxJpeg.ascii
import stubs.backend.BoxJpeg.exifSegment
import stubs.backend.BoxJpeg.ifd
import stubs.backend.BoxJpeg.long
import stubs.backend.BoxJpeg.rational
import stubs.backend.BoxJpeg.segment
import stubs.backend.BoxJpeg.short
import stubs.backend.BoxJpeg.size
import stubs.backend.BoxJpeg.xmp

/** The capture event and the EXIF rows read out of a box's JPEG header. */
@RunWith(RobolectricTestRunner::class)
class PhotoMetadataTest {

    private val motion = """{"source":"motion","camera_type":"main","datetime":"2026-12-16T09:02:11+01:00",""" +
        """"data":{"motion":{"positiveGridZones":[5,6,6,14],"nightPhoto":{"role":"trigger","of":3}}}}"""
    private val timelapse = """{"source":"cron","camera_type":"front","datetime":"2026-12-16T10:00:00+01:00"}"""

    private fun jpeg(vararg segments: ByteArray): ByteArray {
        val sof = byteArrayOf(8, 0x04, 0x38, 0x07, 0x80.toByte(), 3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1)
        val sos = byteArrayOf(3, 1, 0, 2, 0x11, 3, 0x11, 0, 63, 0)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))
        segments.forEach(out::write)
        // The frame header is written as a baseline SOF segment (marker 0xC0), which the File row
        // reports as baseline.
        out.write(segment(0xC0, sof))
        out.write(segment(0xDA, sos))
        out.write(byteArrayOf(0x12, 0x34, 0xFF.toByte(), 0xD9.toByte()))
        return out.toByteArray()
    }

    /** One `DVBEVENT` APP9 chunk: signature, chunk number, chunk count, then its part of the JSON. */
    private fun chunk(n: Int, of: Int, part: String) =
        segment(0xE9, "DVBEVENT\u0000".toByteArray() + byteArrayOf(n.toByte(), of.toByte()) + part.toByteArray())

    private fun exif(): ByteArray {
        // The last two longs of IFD0 are the standard pointers to the EXIF sub-IFD (0x8769) and
        // the GPS IFD (0x8825).
        fun zero(exifAt: Int, gpsAt: Int) = listOf(ascii(0x010F, "Elsavik"), ascii(0x0110, "DVB-CAM CORE5"),
            short(0x0112, 1), ascii(0x0131, "dvbcam-core5 5.4.42"), long(0x8769, exifAt), long(0x8825, gpsAt))
        val exif = listOf(rational(0x829A, 1, 250), rational(0x829D, 28, 10), short(0x8827, 400),
            ascii(0x9003, "2026:12:16 09:02:11"), short(0x9209, 0x10), rational(0x920A, 47, 10), short(0xA001, 1))
        // Latitude 48° 2′ 21.84″ N becomes 48 + 2/60 + 21.84/3600 = 48.0394 and longitude 4° 44′
        // 24″ W becomes −4.74, as the GPS row expects; the altitude is 72/1 m.
        val gps = listOf(ascii(0x0001, "N"), rational(0x0002, 48, 1, 2, 1, 2184, 100),
            ascii(0x0003, "W"), rational(0x0004, 4, 1, 44, 1, 24, 1), Tag(0x0005, 1, 1, byteArrayOf(0)), rational(0x0006, 72, 1))
        // The TIFF header takes the first 8 bytes, so IFD0 starts at 8; its size is measured with
        // placeholder offsets, the EXIF IFD is placed right after it and the GPS IFD after that,
        // and IFD0 is rebuilt with the real offsets.
        val exifAt = 8 + size(zero(0, 0))
        val gpsAt = exifAt + size(exif)
        return exifSegment(ifd(8, zero(exifAt, gpsAt)), ifd(exifAt, exif), ifd(gpsAt, gps))
    }

    @Test fun eventFromTheApp1EventElementOrTheCompleteApp9Chunks() {
        val fromXmp = PhotoEvent.fromJpeg(jpeg(exif(), xmp(motion)))!!
        assertEquals("Detection", fromXmp.label)
        assertEquals("main", fromXmp.camera)
        assertEquals("2026-12-16T09:02:11+01:00", fromXmp.datetime)
        // Of the zones 5, 6, 6 and 14 only 5 and 6 are expected.
        assertEquals(listOf(5, 6), fromXmp.gridZones)
        assertEquals("night 1/3 · trigger", fromXmp.nightLabel)

        // complete chunks, in any order, outrank the APP1 event
        val split = timelapse.length / 2
        // Chunk 2 comes first and the XMP sits between the two chunks, so both order and
        // interleaving are covered.
        val chunked = PhotoEvent.fromJpeg(jpeg(chunk(2, 2, timelapse.substring(split)), xmp(motion), chunk(1, 2, timelapse.take(split))))!!
        assertEquals(listOf("Timelapse", "front"), listOf(chunked.label, chunked.camera))
        // a missing chunk leaves the APP1 event
        assertEquals("Detection", PhotoEvent.fromJpeg(jpeg(chunk(2, 2, timelapse.substring(split)), xmp(motion)))!!.label)
        // a photo without an event, and a file that is no JPEG
        assertNull(PhotoEvent.fromJpeg(jpeg(exif())))
        assertNull(PhotoEvent.fromJpeg("GIF89a\u0001\u0000".toByteArray()))
    }

    @Test fun exifRowsFromTheFrameHeaderExifAndXmp() {
        // The Size row reports the 1536 passed to rows, not the length of the built file.
        assertEquals(listOf(
            "Dimensions" to "1920 × 1080 px · 2.1 MP · 16:9",
            "File" to "JPEG · baseline · 8 bits · YCbCr 4:2:0",
            "Size" to "1 KB (1 536 bytes)",
            "Taken" to "16/12/2026 09:02:11",
            "Camera" to "Elsavik DVB-CAM CORE5",
            "Exposure" to "1/250 s",
            "Aperture" to "f/2.8",
            "ISO" to "400",
            "Focal length" to "4.7 mm",
            "Flash" to "Off",
            "Orientation" to "Normal",
            "Colour" to "sRGB",
            "GPS" to "48.039400, -4.740000 · 72 m",
            "Software" to "dvbcam-core5 5.4.42",
            "Box metadata" to "XMP present",
        ), PhotoExif.fromJpeg(jpeg(exif(), xmp(motion)))!!.rows(1536))
        assertNull(PhotoExif.fromJpeg("GIF89a\u0001\u0000".toByteArray()))
    }
}
