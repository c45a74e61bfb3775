package com.elsavik.link.stats

import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The boxes' `.conf` snapshots: the JSON answer to a request, and the older key=value lines. */
@RunWith(RobolectricTestRunner::class)
class ConfParserTest {

    private fun read(path: String) = File("stubs/backend/files/$path").readText()

    @Test fun jsonConf() {
        val text = read("4711/20261215141207.conf")
        val doc = ConfParser.parse(text, "20261215141207.conf", 0L)
        assertTrue(doc.json)
        assertEquals(text, doc.raw)
        // confDate in the configured zone, not the name's stamp.
        assertEquals(Instant.parse("2026-12-15T14:12:01Z").toEpochMilli(), doc.date)
        assertEquals(4711, doc.tNumber)
        assertEquals("set conf" to "k7m2qa", doc.cause to doc.request)
        // The crontab array as sent, the disabled line included.
        assertEquals(
            listOf("0 8-16/2 * * * capture image camera main size XL send", "0 4 * * * send daily",
                "#30 12 * * 6 capture burst count 3 interval 2s send"),
            doc.crontab,
        )
        // Every group's settings in one flat map, without the upload and tasks groups.
        assertEquals(
            mapOf("nIdDevice" to "4711", "mission" to "timelapse", "statsHour" to "4", "size" to "XL", "quality" to "90",
                "motion_daily_quota" to "40", "motion_zone_mask" to "4095", "motion_night" to "off"),
            doc.values,
        )
        assertEquals(listOf(ConfRefusal("set conf motion_daily_quota = 900", "above the maximum (500)")), doc.refusals)
        // A refused setting is no refusal of the whole request.
        assertNull(doc.refused)
        assertEquals(listOf(true, true, false), doc.configuration!!.tasks.map { it.enabled })
    }

    @Test fun jsonConfWithoutCrontabOrDate() {
        val doc = ConfParser.parse(
            """{"conf":{"cause":"set tasks","error":{"reason":"schedule refused: busy"},"refusals":[{"reason":"no command"}],
               "configuration":{"tasks":{"jobs":[{"cron":"0 9 * * *","command":"capture image send"},
               {"cron":"0 12 * * *","command":"capture video duration 10s framerate 25 keep","enabled":false},{"cron":"0 13 * * *"}]}}}}""",
            "answer.conf", 1_765_800_000_000L,
        )
        // Lines from the configured jobs: a disabled one commented out, one without a command dropped.
        assertEquals(listOf("0 9 * * * capture image send", "#0 12 * * * capture video duration 10s framerate 25 keep"), doc.crontab)
        assertEquals(1_765_800_000_000L, doc.date)
        assertEquals("schedule refused: busy", doc.refused)
        assertTrue(doc.refusals.isEmpty())
        // Broken JSON is read as lines.
        assertFalse(ConfParser.parse("{\"conf\": ", "answer.conf", 0L).json)
    }

    @Test fun lineConf() {
        val doc = ConfParser.parse(read("4712/20261213180233.conf"), "20261213180233.conf", 0L)
        assertFalse(doc.json)
        assertEquals(4712, doc.tNumber)
        // Comments and <tags> skipped; a value keeps the '=' after the first.
        assertEquals(
            mapOf("nIdDevice" to "4712", "mission" to "timelapse", "timezone" to "Europe/Paris", "photo_size" to "XL",
                "stats_hour" to "4", "apn" to "m2m.orange.fr", "upload_url" to "https://upload.vendor.example/in?box=4712",
                "motion_daily_quota" to "40"),
            doc.values,
        )
        assertTrue(doc.crontab.isEmpty())
        // Dated by the name's stamp, read in the phone's zone.
        assertEquals(LocalDateTime.parse("2026-12-13T18:02:33").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), doc.date)
    }
}
