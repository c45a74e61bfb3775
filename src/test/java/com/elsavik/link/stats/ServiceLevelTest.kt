/*
 * Tests for `ServiceLevel.assess`, which compares the photos a box's schedule expects with the
 * last photo the server received. It folds in the `BoxHealth` diagnosis. It takes an instant
 * report, a daily report, the last photo time, a diagnosis and "now", all as epoch millis, in that
 * order. It returns an `Assessment`: the mission, a level, a headline, reasons, missed captures
 * and the last expected capture time.
 */
package com.elsavik.link.stats

import com.elsavik.link.stats.ServiceLevel.Assessment
import com.elsavik.link.stats.ServiceLevel.Level
import com.elsavik.link.stats.ServiceLevel.Mission
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The service a box gives: its scheduled captures against the photos the server got, and its health. */
@RunWith(RobolectricTestRunner::class)
class ServiceLevelTest {

    /**
     * Reads a stats file from the fixture folder next to the project.
     */
    private fun doc(path: String) = StatsParser.parse(File("stubs/backend/files/$path").readText())

    /**
     * Paris local time to epoch millis, the zone the boxes are configured in.
     */
    private fun paris(text: String) = LocalDateTime.parse(text).atZone(ZoneId.of("Europe/Paris")).toInstant().toEpochMilli()

    @Test fun healthyBox() {
        val daily = doc("4711/20261215030012.stats")
        val instant = doc("4711/20261215133045.stats")
        val lastPhoto = paris("2026-12-15T14:00:41")
        // The diagnosis is taken from the instant report at the same "now" as the assessment.
        fun assess(now: Long) = ServiceLevel.assess(instant, daily, lastPhoto, BoxHealth.diagnose(instant, now), now)

        // At 14:35 the last expected capture is 14:00, and the photo came 41 s after it, so
        // nothing is missed.
        assertEquals(
            Assessment(Mission.TIMELAPSE, Level.GREEN, "Service OK", emptyList(), 0, paris("2026-12-15T14:00")),
            assess(paris("2026-12-15T14:35")),
        )
        // The 16:00 photo, ten minutes late, may still be on its way.
        assertEquals(
            Assessment(Mission.TIMELAPSE, Level.GREEN, "Service OK", emptyList(), 0, paris("2026-12-15T16:00")),
            assess(paris("2026-12-15T16:10")),
        )
    }

    @Test fun failingBox() {
        val daily = doc("4712/20261214030518.stats")
        val now = paris("2026-12-17T12:30")
        // The failing box has no instant report, so its daily report fills both roles.
        val a = ServiceLevel.assess(daily, daily, paris("2026-12-02T18:00:40"), BoxHealth.diagnose(daily, now), now)
        assertEquals(Level.RED, a.level)
        assertEquals("Service interrupted", a.headline)
        // 0 8-18/2: Dec 3 to 16 (84), then 8:00, 10:00 and 12:00 today.
        assertEquals(87, a.missedSinceLastPhoto)
        // At 12:30 the 12:00 capture is the last one that was due.
        assertEquals(paris("2026-12-17T12:00"), a.lastExpectedAt)
        // The missed-capture reason comes first, followed by the health findings worded for
        // service.
        assertEquals(
            listOf(
                "87 expected captures not received, last photo 14 d ago",
                "storage full",
                "no report for 3 d",
                "yesterday 33% of captures done (2 / 6)",
                "battery running down: ~2 days left",
                "battery low (11.86 V)",
                "uploads failing",
                "photos piling up, waiting to be sent",
                "no cellular data",
            ),
            a.reasons,
        )
    }

    @Test fun boxWithoutReport() {
        // With no reports and no photo, the mission is unknown, both counts are null, and each
        // absence gives its own reason.
        assertEquals(
            Assessment(Mission.UNKNOWN, Level.RED, "Service interrupted",
                listOf("no photo received", "no .stats report received from the box"), null, null),
            ServiceLevel.assess(null, null, 0L, null, paris("2026-12-17T12:30")),
        )
    }
}
