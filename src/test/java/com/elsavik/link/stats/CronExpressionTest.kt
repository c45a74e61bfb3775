/*
 * Tests for `CronExpression`, five-field cron lines evaluated in a given time zone. `parse`
 * returns null for a bad line, and `isValid` agrees with it. The counting methods
 * (`occurrencesPerDay`, `occurrencesPerHour`, `occurrencesBetween`, `firingMinutes`), `next` and
 * `previous` all work in Paris local wall-clock time. So daylight-saving days have 23 or 25 hours,
 * skipped times never fire and repeated times fire twice. `matches` checks one calendar instant,
 * and `describe` renders a short English schedule.
 */
package com.elsavik.link.stats

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The boxes' cron schedules: what fires when, across days, weeks and daylight-saving changes. */
class CronExpressionTest {

    /**
     * Every computation here takes this zone explicitly, so results do not depend on the machine's
     * default zone.
     */
    private val paris = TimeZone.getTimeZone("Europe/Paris")

    /** Local time in Paris as epoch millis. */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(ZoneId.of("Europe/Paris")).toInstant().toEpochMilli()

    /**
     * Only for lines known to be valid; a null from `parse` fails the test at once.
     */
    private fun cron(expr: String) = CronExpression.parse(expr)!!

    @Test fun invalidLinesAreRefused() {
        // Refused lines include wrong field counts, out-of-range values (minute 60, hour 24, day
        // 0, month 13, weekday 8), a zero step, a reversed range, a step after a single value and
        // an empty list item.
        for (bad in listOf(
            "", "* * * *", "* * * * * *", "60 * * * *", "* 24 * * *", "* * 0 * *", "* * * 13 *",
            "* * * * 8", "a * * * *", "*/0 * * * *", "5-1 * * * *", "5/15 * * * *", "1,,2 * * * *", "-1 * * * *",
        )) {
            assertNull(bad, CronExpression.parse(bad))
            assertFalse(bad, CronExpression.isValid(bad))
        }
        // Extra spaces are accepted, and weekday 7 is valid.
        assertTrue(CronExpression.isValid("  0   3 * * 7 "))
    }

    @Test fun occurrencesAcrossADayAndAWeekFollowStepsAndRanges() {
        // Monday 3 June 2024.
        val monday = at("2024-06-03T00:00")
        val office = cron("*/15 6-20 * * 1-5")
        // 15 hours (6 to 20) at 4 firings each gives 60.
        assertEquals(60, office.occurrencesPerDay(monday, paris))
        // On a Saturday the weekday field 1-5 excludes the whole day.
        assertEquals(0, office.occurrencesPerDay(at("2024-06-08T00:00"), paris))
        val hours = office.occurrencesPerHour(monday, paris)
        // Indexed by local hour: nothing at 05 or 21, and four firings in each of hours 6 and 20.
        assertEquals(listOf(0, 4, 4, 0), listOf(hours[5], hours[6], hours[20], hours[21]))
        // Five weekdays at 60 each. The closing Monday midnight falls outside 6-20, so the
        // inclusive end adds nothing.
        assertEquals(300, office.occurrencesBetween(monday, at("2024-06-10T00:00"), paris))
        // Both ends count.
        assertEquals(2, office.occurrencesBetween(at("2024-06-03T06:00"), at("2024-06-03T06:15"), paris))

        // Minutes after local midnight: 5-20/5 is 5, 10, 15, 20, so 8 × 60 + 5 = 485 through 14 ×
        // 60 + 20 = 860.
        assertEquals(listOf(485, 490, 495, 500, 845, 850, 855, 860), cron("5-20/5 8,14 * * *").firingMinutes(monday, paris))
        // A range and a single value in one list: hours 8, 9, 10 and 14.
        assertEquals(4, cron("0 8-10,14 * * *").occurrencesPerDay(monday, paris))
    }

    @Test fun nextIsStrictlyAfterAndPreviousAtOrBeforeAcrossMidnightAndWeeks() {
        val nightly = cron("30 23 * * *")
        // `next` is strictly after, so asking at 23:30 lands on the following night.
        assertEquals(at("2024-06-04T23:30"), nightly.next(at("2024-06-03T23:30"), paris))
        // `previous` includes the given instant itself.
        assertEquals(at("2024-06-03T23:30"), nightly.previous(at("2024-06-03T23:30"), paris))
        // Ten past midnight steps back over midnight to the day before.
        assertEquals(at("2024-06-02T23:30"), nightly.previous(at("2024-06-03T00:10"), paris))

        // 7 is Sunday: from Saturday night to Sunday, and back to the Sunday before.
        val sunday = cron("15 0 * * 7")
        // Weekday 7 reads as Sunday.
        assertEquals(at("2024-06-09T00:15"), sunday.next(at("2024-06-08T23:50"), paris))
        assertEquals(at("2024-06-02T00:15"), sunday.previous(at("2024-06-09T00:10"), paris))

        // February 30 never occurs, so both directions give null instead of searching forever.
        assertNull(cron("0 0 30 2 *").next(at("2024-06-03T00:00"), paris))
        assertNull(cron("0 0 30 2 *").previous(at("2024-06-03T00:00"), paris))
        // From just after a leap day, the next February 29 is four years on, so the search must
        // reach that far.
        assertEquals(at("2028-02-29T00:00"), cron("0 0 29 2 *").next(at("2024-03-01T00:00"), paris))
    }

    @Test fun daylightSavingDaysKeepLocalTimes() {
        val spring = at("2024-03-31T00:00")
        val autumn = at("2024-10-27T00:00")
        val quarter = cron("*/15 * * * *")
        // The spring-forward day has 23 hours, and 23 × 4 = 92.
        assertEquals(92, quarter.occurrencesPerDay(spring, paris))
        // The fall-back day has 25 hours, and 25 × 4 = 100.
        assertEquals(100, quarter.occurrencesPerDay(autumn, paris))
        // 02:30 does not exist in spring and comes twice in autumn.
        val early = cron("30 2 * * *")
        assertEquals(0, early.occurrencesPerDay(spring, paris))
        // The repeated 02:xx hour is counted in the same local hour slot, twice.
        assertEquals(2, early.occurrencesPerHour(autumn, paris)[2])
        // 03:00 after 03:00 the day before is 23 hours away, not a fixed 24.
        assertEquals(at("2024-03-31T03:00"), cron("0 3 * * *").next(at("2024-03-30T03:00"), paris))
        // Firing minutes stay at wall-clock 08:00 and 20:00 (480 and 1200) on the short day.
        assertEquals(listOf(480, 1200), cron("0 8,20 * * *").firingMinutes(spring, paris))
        // The end is one millisecond before the next midnight, so only the spring day itself is
        // counted.
        assertEquals(1, cron("0 8 * * *").occurrencesBetween(spring, at("2024-04-01T00:00") - 1, paris))
    }

    @Test fun dayOfMonthAndDayOfWeekEitherMatchWhenBothAreRestricted() {
        fun on(date: String) = Calendar.getInstance(paris).apply { timeInMillis = at("${date}T12:00") }
        // Friday 7, Thursday 13, Wednesday 12 and Friday 14 June 2024.
        val either = cron("0 12 13 * 5")
        // With both day fields restricted, either one matches: the Friday and the 13th match, and
        // a plain Wednesday does not.
        assertEquals(listOf(true, true, false), listOf("2024-06-07", "2024-06-13", "2024-06-12").map { either.matches(on(it)) })
        // A day field starting with `*` makes both fields apply: odd days that are Fridays.
        val both = cron("0 12 */2 * 5")
        assertEquals(listOf(true, false, false), listOf("2024-06-07", "2024-06-13", "2024-06-14").map { both.matches(on(it)) })
        // The minute must match as well; one minute past noon fails.
        assertFalse(either.matches(Calendar.getInstance(paris).apply { timeInMillis = at("2024-06-07T12:01") }))
    }

    @Test fun describeReadsAsPlainSchedules() {
        assertEquals("daily at 03:30", cron("30 3 * * *").describe())
        // Weekday 0 is Sunday as well.
        assertEquals("Sun at 06:00", cron("0 6 * * 0").describe())
        assertEquals("day 13 or Fri at 12:00", cron("0 12 13 * 5").describe())
        // An hour range is shown from the start of its first hour to the last minute of its last
        // hour.
        assertEquals("every 15 min, 06:00–20:59, Mon–Fri", cron("*/15 6-20 * * 1-5").describe())
        // A single minute with an hour range reads as hourly at that minute; the weekday and month
        // lists follow.
        assertEquals("every hour at :05, 08:00–10:59, Sat, Sun, in Jun–Aug", cron("5 8-10 * 6-8 6,7").describe())
    }
}
