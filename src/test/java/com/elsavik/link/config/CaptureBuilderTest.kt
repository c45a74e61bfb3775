package com.elsavik.link.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The capture command the capture screens send, and what they refuse to send. */
class CaptureBuilderTest {

    @Test fun imageCommands() {
        assertEquals("capture image send", CaptureBuilder().build())
        // Automatic exposure: the ISO ceiling and a signed compensation.
        assertEquals(
            "capture image camera main size XL expo auto isoMax 800 ev +0.7 keep",
            CaptureBuilder(camera = "main", size = "XL", isoMax = 800, ev = 0.7, post = "keep").build(),
        )
        // Manual exposure: shutter and ISO; a compensation is not sent.
        assertEquals(
            "capture image expo manual shutter 1/250 iso 100 wb daylight send",
            CaptureBuilder(expoMode = "manual", shutter = "1/250", iso = 100, ev = -1.0, whiteBalance = "daylight").build(),
        )
    }

    @Test fun burstAndVideoCommands() {
        // An even spread and no frames before are the box's defaults, left out.
        assertEquals(
            "capture burst count 5 interval 2s send",
            CaptureBuilder("burst", count = 5, interval = "2s", spread = "even", before = 0).build(),
        )
        assertEquals(
            "capture burst camera wide count 3 interval 500ms spread front before 1 send",
            CaptureBuilder("burst", camera = "wide", count = 3, interval = "500ms", spread = "front", before = 1).build(),
        )
        // A video is always kept on the box.
        assertEquals(
            "capture video size F duration 45s framerate 25 videoFormat h265 keep",
            CaptureBuilder("video", size = "F", duration = "45s", framerate = 25, codec = "h265", post = "send").build(),
        )
    }

    @Test fun validation() {
        assertTrue(CaptureBuilder().validate().isEmpty())
        assertEquals(
            listOf("A burst needs a photo count.", "A burst needs an interval (e.g. 2s)."),
            CaptureBuilder("burst", count = 0, interval = " ").validate(),
        )
        assertEquals(
            listOf("A video needs a duration (e.g. 45s).", "A video needs a framerate."),
            CaptureBuilder("video").validate(),
        )
        assertEquals(
            listOf("Manual exposure needs both a shutter speed and an ISO value.",
                "Exposure compensation only applies to an automatic exposure."),
            CaptureBuilder(expoMode = "manual", shutter = "1/60", ev = 0.3).validate(),
        )
    }
}
