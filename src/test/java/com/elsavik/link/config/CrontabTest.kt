package com.elsavik.link.config

import com.elsavik.link.stats.StatsParser
import java.io.File
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Box 4711's schedule as its reports give it, an edit of it, and the `set tasks` command that applies the edit. */
@RunWith(RobolectricTestRunner::class)
class CrontabTest {

    private fun doc(name: String) = StatsParser.parse(File("stubs/backend/files/4711/$name").readText())

    private val current = listOf(
        CronJob("0 8-16/2 * * *", "capture image camera main size XL send"),
        CronJob("0 4 * * *", "send daily"),
    )

    @Test fun rowsFromTheReports() {
        val instant = doc("20261215133045.stats")
        // The instant carries no job history: commands are made up from the tasks' fields...
        assertEquals(
            listOf(CronJob("0 8-16/2 * * *", "capture image camera main send"), CronJob("0 4 * * *", "t2")),
            Crontab.fromStats(instant),
        )
        // ...unless the daily ran the same lines.
        assertEquals(current, Crontab.fromStats(instant, doc("20261215030012.stats")))
    }

    @Test fun diffAndApply() {
        val draft = Crontab.parse(
            """
            0 9-15/2 * * * capture image camera main size XL send
            0 4 * * * send daily
            30 12 * * 1-5 capture burst count 3 interval 2s send
            # 0 18 * * * capture video duration 30s framerate 25 keep
            capture image send
            """.trimIndent()
        )
        assertEquals(listOf(true, true, true, false), draft.map { it.enabled })
        val (added, removed) = Crontab.diff(current, draft)
        assertEquals(listOf(draft[0], draft[2]), added)
        assertEquals(listOf(current[0]), removed)
        // The whole schedule in one command, without the technical and disabled lines.
        assertEquals(
            listOf("set tasks 2 0 9-15/2 * * * capture image camera main size XL send;30 12 * * 1-5 capture burst count 3 interval 2s send"),
            Crontab.applyCommands(draft),
        )
        assertEquals(listOf("set tasks 0"), Crontab.applyCommands(emptyList()))
        val e = assertThrows(IllegalArgumentException::class.java) { Crontab.setTasks(listOf("0 8 * * * capture image send; reboot")) }
        assertEquals("A scheduled command cannot contain ';': 0 8 * * * capture image send; reboot", e.message)
    }

    @Test fun aWindowOverAWholeDayKeepsThatDayInItsSummary() {
        // armed from Friday evening to Sunday morning: Saturday is armed all day
        val jobs = listOf(CronJob("0 18 * * 5", "motion on"), CronJob("0 8 * * 0", "motion off"))
        val windows = MotionSchedule.windows(jobs, System.currentTimeMillis(), TimeZone.getTimeZone("Europe/Paris"))
        assertEquals(listOf("Fri 18:00 → 00:00", "Sat 00:00 → 08:00 (next day)"), MotionSchedule.describe(windows))
    }
}
