package com.elsavik.link.stats

import com.elsavik.link.stats.BoxHealth.Severity.CRITICAL
import com.elsavik.link.stats.BoxHealth.Severity.OK
import com.elsavik.link.stats.BoxHealth.Severity.WARNING
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The findings on a healthy box (4711) and on a failing one (4712), from their daily reports. */
@RunWith(RobolectricTestRunner::class)
class BoxHealthTest {

    private fun doc(path: String) = StatsParser.parse(File("stubs/backend/files/$path").readText())

    private fun paris(text: String) = LocalDateTime.parse(text).atZone(ZoneId.of("Europe/Paris")).toInstant().toEpochMilli()

    @Test fun healthyBox() {
        val daily = doc("4711/20261215030012.stats")
        val d = BoxHealth.diagnose(daily, now = paris("2026-12-15T09:00"))
        assertEquals(OK, d.severity)
        assertEquals("Everything nominal", d.headline)
        assertTrue(d.findings.isEmpty())
        // The panel returns more than the box draws: no autonomy to count down.
        assertNull(d.vitals.autonomy)
        assertEquals(450, d.vitals.netMah)
        assertEquals(87, d.vitals.batterySocPercent)
        // Signal from the last hourly row.
        assertEquals(64, d.vitals.signal)

        // The next night's daily has not come: overdue.
        val late = BoxHealth.diagnose(daily, now = paris("2026-12-16T08:00"))
        assertEquals(WARNING, late.severity)
        assertEquals("Report overdue", late.headline)
        assertEquals("Last report 27 h ago; a daily file is due every night.", late.findings.single().detail)
    }

    @Test fun failingBox() {
        val d = BoxHealth.diagnose(doc("4712/20261214030518.stats"), now = paris("2026-12-17T12:30"))
        assertEquals(CRITICAL, d.severity)
        // Worst first; undated before dated within a severity, then in the order of the checks.
        assertEquals(
            listOf(
                "energy.autonomy", "capture.missing", "storage.full", "stats.silent",
                "box.state", "energy.battery.low", "capture.failed", "capture.job", "upload.failing", "upload.backlog",
                "network.cellular", "upload.stale_backlog",
            ),
            d.findings.map { it.code },
        )
        assertEquals(listOf(CRITICAL, CRITICAL, CRITICAL, CRITICAL), d.findings.take(4).map { it.severity })
        assertTrue(d.findings.drop(4).all { it.severity == WARNING })
        assertEquals("Battery running down +11", d.headline)

        val detail = d.findings.associate { it.code to it.detail }
        // 9 % of 24 Ah against a day's -1200 mAh.
        assertEquals("~2 days left at -1200 mAh/day (mean of 1 day) — 2160 mAh remaining (~9%).", detail["energy.autonomy"])
        // An AGM battery: 11.86 V is low, not yet critical.
        assertEquals("11.86 V (~9%) (below 12.00 V)", detail["energy.battery.low"])
        assertEquals("No report for 80 h — the box has missed at least two nightly uploads.", detail["stats.silent"])
        assertEquals("2 of 6 scheduled tasks ran (33 %).", detail["capture.missing"])
        assertEquals("0 GB free · 100 % used", detail["storage.full"])
        assertEquals("expected 6, executed 2, failed 4 · last STORAGE_FULL", detail["capture.job"])
        assertEquals("58 file(s) waiting, 504.6 MB.", detail["upload.backlog"])
        assertEquals(paris("2026-12-03T08:00:04"), d.findings.last().since)
    }
}
