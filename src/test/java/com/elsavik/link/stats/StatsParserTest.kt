package com.elsavik.link.stats

import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Box 4711's files as it uploads them, read into their documents. */
@RunWith(RobolectricTestRunner::class)
class StatsParserTest {

    private fun parse(name: String) = StatsParser.parse(File("stubs/backend/files/4711/$name").readText())

    private fun utc(text: String) = Instant.parse(text).toEpochMilli()

    @Test fun dailyReport() {
        val doc = parse("20261215030012.stats")
        assertTrue(doc.isDaily)
        assertTrue(doc.carriesState)
        // ISO-local dates are read in the configured zone (Paris, UTC+1 in December).
        assertEquals(utc("2026-12-14T03:00:09Z"), doc.previousStatsDate)
        assertEquals(utc("2026-12-15T03:00:06Z"), doc.currentStatsDate)
        assertEquals(utc("2026-12-14T08:00:04Z"), doc.report.hourly.first().timestamp)

        val cfg = doc.configuration
        assertEquals(4711, cfg.deviceId)
        // Groups flatten to dotted keys; tasks and device stay out.
        assertEquals(
            mapOf("version" to "12", "timezone" to "Europe/Paris", "system.mission" to "timelapse",
                "system.statsHour" to "4", "photo.size" to "XL", "photo.quality" to "90"),
            cfg.values,
        )
        assertEquals(listOf("t1", "t2"), cfg.tasks.map { it.id })
        // A job without `enabled` is enabled.
        assertTrue(cfg.tasks[1].enabled)
        assertEquals("2026-12-01T09:12:44", cfg.tasksLastRefresh)

        assertEquals("T-4711", doc.info.label)
        assertEquals(2, doc.info.core.cameraCount)

        val r = doc.report
        // Currents given as statistics per source.
        val c = r.pwbe.currents!!
        assertEquals(listOf(-0.42, 0.02, 1.85), listOf(c.batteryMinA, c.batteryAvgA, c.batteryMaxA))
        assertEquals(listOf(1870, 2320, 4190, 3740), listOf(c.dischargedMah, c.chargedMah, c.suppliedMah, c.consumedMah))
        assertNull(c.batteryNowA)
        // Error categories keep positive counts only; wake events keep zeros.
        assertEquals(mapOf("pwbe" to 1), r.activity!!.errorsByCategory)
        assertEquals(mapOf("alarm" to 6, "sms" to 1, "pwbe" to 0), r.core.system.wakeEvents)
        assertEquals(listOf("capture image camera main size XL send", "send daily"), r.activity!!.jobs.map { it.command })
        // Hourly rows: `type` is the transport, `networkType` the radio.
        assertEquals(Triple("MOBILE", "LTE", 64), r.hourly.last().let { Triple(it.networkType, it.radioType, it.signal) })
    }

    @Test fun instantReport() {
        val doc = parse("20261215133045.stats")
        assertFalse(doc.isDaily)
        assertTrue(doc.carriesState)
        assertEquals(utc("2026-12-15T13:30:38Z"), doc.currentStatsDate)
        val p = doc.report.pwbe
        assertEquals(true, p.live)
        // Currents given as plain readings: instantaneous values, no balance.
        val c = p.currents!!
        assertEquals(listOf(0.84, 1.02, 0.18), listOf(c.batteryNowA, c.externalNowA, c.coreNowA))
        assertNull(c.batteryAvgA)
        assertNull(c.netMah)
        // Sections the instant leaves out.
        assertNull(doc.report.location)
        assertNull(doc.report.events)
        assertTrue(doc.report.hourly.isEmpty())
        assertTrue(doc.report.activity!!.jobs.isEmpty())
        assertEquals(0, doc.info.core.cameraCount)
        // Motion: the `…Today` keys, zero skips dropped, no trigger time.
        val m = doc.report.motion!!
        assertEquals(0L, m.samples)
        assertEquals(0, m.triggers)
        assertTrue(m.skips.isEmpty())
        assertEquals(0L, m.lastTriggerAt)
    }

    @Test fun whatIsNotAReport() {
        assertThrows(StatsParser.MalformedStatsException::class.java) { StatsParser.parse("<html>502 Bad Gateway</html>") }
        assertThrows(StatsParser.MalformedStatsException::class.java) { StatsParser.parse("""{"stats":{"statsType":"daily"}}""") }
        // A bare stats object without a type: a daily by its report; no box, no dates.
        val bare = StatsParser.parse("""{"dailyReport":{"core":{}}}""")
        assertEquals("daily", bare.statsType)
        assertFalse(bare.carriesState)
        assertEquals(0L, bare.currentStatsDate)
    }
}
