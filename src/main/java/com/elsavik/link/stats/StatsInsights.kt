package com.elsavik.link.stats

import java.util.Calendar
import java.util.TimeZone

/**
 * Presentation layer over `report.hourly`: per‑metric min/max with timestamps,
 * the capture cadence derived from the schedule and hour‑of‑day profiles.
 * Everything works in the configured timezone (or the device default).
 */
object StatsInsights {

    data class Metric(
        val id: String,
        val label: String,
        val unit: String,
        val decimals: Int,
        val pick: (HourlyEntry) -> Double?,
    )

    val HOURLY_METRICS: List<Metric> = listOf(
        Metric("temperature", "Temperature", "°C", 1) { it.pwbeTemperatureC },
        Metric("humidity", "Humidity", "%", 0) { it.pwbeHumidity },
        Metric("voltage", "PW-BE voltage", "V", 2) { it.pwbeBatteryVoltage },
        Metric("charge", "State of charge", "%", 0) { it.socPercent },
        Metric("currentBattery", "Battery current", "A", 3) { it.pwbeCurrentBattery },
        Metric("currentExternal", "External current", "A", 3) { it.pwbeCurrentExternal },
        Metric("currentCore", "CORE consumption", "A", 3) { it.pwbeCurrentCore },
        Metric("signal", "Signal", "%", 0) { it.signal?.toDouble() },
        Metric("data", "Data transferred", "MB", 1) { it.dataTransferredBytes?.let { b -> b / 1048576.0 } },
    )

    data class Range(val min: Double, val minAt: Long, val max: Double, val maxAt: Long)

    fun zone(doc: StatsDocument): TimeZone {
        val tz = doc.configuration.timezone
        // TimeZone.getTimeZone returns GMT for an unknown ID, so only a null timezone falls back
        // to the device default.
        return (tz?.let { TimeZone.getTimeZone(it) }) ?: TimeZone.getDefault()
    }

    fun midnight(instant: Long, zone: TimeZone): Long {
        val c = Calendar.getInstance(zone).apply { timeInMillis = instant }
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** Start of the stats "day": local midnight of the previous report's date.
     *  With no previous report, currentStatsDate − 1 h rolled back to local
     *  midnight. */
    fun dayStart(doc: StatsDocument): Long {
        val zone = zone(doc)
        return if (doc.previousStatsDate > 0) {
            midnight(doc.previousStatsDate, zone)
        } else {
            // Stepping back one hour first means a report sent at 00:30 starts the day at the
            // previous midnight, not the current one.
            midnight(doc.currentStatsDate - 3_600_000L, zone)
        }
    }

    /** Net battery charge as a % of the nominal capacity (energy balance of the day). */
    fun energyBalancePercent(doc: StatsDocument): Double? {
        val net = doc.report.pwbe.currents?.netMah ?: return null
        // A zero or negative capacity gives null instead of dividing by it. Example: 500 mAh net
        // of 2000 mAh gives 25.0; a net drain gives a negative result.
        val capacity = doc.info.battery.nominalCapacityMah?.takeIf { it > 0 } ?: return null
        return net * 100.0 / capacity
    }

    /** Min/max of a metric over the hourly snapshots, or null when nowhere sampled. */
    fun range(doc: StatsDocument, metric: Metric): Range? {
        var r: Range? = null
        for (h in doc.report.hourly) {
            val v = metric.pick(h) ?: continue
            val cur = r
            r = when {
                // The first sample sets both ends, so later samples can move only one end each.
                cur == null -> Range(v, h.timestamp, v, h.timestamp)
                // Strict comparisons keep the earliest timestamp when a value repeats.
                v < cur.min -> cur.copy(min = v, minAt = h.timestamp)
                v > cur.max -> cur.copy(max = v, maxAt = h.timestamp)
                else -> cur
            }
        }
        return r
    }

    /** Enabled tasks that have a capture family. */
    fun captureJobs(doc: StatsDocument): List<ConfiguredJob> =
        doc.configuration.tasks.filter { it.enabled && it.family != null }

    /** How many captures the schedules suggest between [fromMs] and [toMs]. */
    fun expectedCaptures(doc: StatsDocument, fromMs: Long, toMs: Long): Int {
        val zone = zone(doc)
        // A job whose cron is null or does not parse adds 0.
        return captureJobs(doc).sumOf { job ->
            job.cron?.let { CronExpression.parse(it) }?.occurrencesBetween(fromMs, toMs, zone) ?: 0
        }
    }

    /** Expected captures profiled onto the 24 hours of the day starting at
     *  [dayStartMs], summed over all capture jobs. */
    fun expectedPerHour(doc: StatsDocument, dayStartMs: Long): IntArray {
        val zone = zone(doc)
        val result = IntArray(24)
        for (job in captureJobs(doc)) {
            val cron = job.cron ?: continue
            val expr = CronExpression.parse(cron) ?: continue
            val profile = expr.occurrencesPerHour(dayStartMs, zone)
            for (hour in 0 until 24) result[hour] += profile[hour]
        }
        return result
    }

    /** Photos per hour from the hourly snapshots, indexed by the local hour
     *  preceding the snapshot's hour. Null per hour when no snapshot falls in it. */
    fun photosPerHour(doc: StatsDocument): Array<Int?> {
        val zone = zone(doc)
        val result = arrayOfNulls<Int>(24)
        for (h in doc.report.hourly) {
            // A non-positive timestamp is treated as unset and skipped.
            if (h.timestamp <= 0) continue
            val c = Calendar.getInstance(zone).apply { timeInMillis = h.timestamp }
            // A snapshot reports the hour that just ended, so 14:05 counts toward 13 and 00:05
            // wraps to 23 of the previous day.
            val hour = (c.get(Calendar.HOUR_OF_DAY) + 23) % 24
            // A snapshot without photosCount still marks its hour as 0 instead of leaving it null.
            result[hour] = (result[hour] ?: 0) + (h.photosCount ?: 0)
        }
        return result
    }

    /** Scheduled captures per hour from the per‑snapshot `expectedCount`, indexed
     *  by the local hour preceding the snapshot's hour. Null per hour when
     *  nothing was recorded. */
    fun expectedPerHourObserved(doc: StatsDocument): Array<Int?> {
        val zone = zone(doc)
        val result = arrayOfNulls<Int>(24)
        for (h in doc.report.hourly) {
            if (h.timestamp <= 0) continue
            val exp = h.expectedCount ?: continue
            val c = Calendar.getInstance(zone).apply { timeInMillis = h.timestamp }
            // Same shift as photosPerHour: 00:xx lands in slot 23.
            val hour = (c.get(Calendar.HOUR_OF_DAY) + 23) % 24
            result[hour] = (result[hour] ?: 0) + exp
        }
        return result
    }

    /** Motion triggers per hour from the hourly snapshots, indexed by the local
     *  hour preceding the snapshot's hour. Null per hour when nothing was recorded. */
    fun triggersPerHour(doc: StatsDocument): Array<Int?> {
        val zone = zone(doc)
        val result = arrayOfNulls<Int>(24)
        for (h in doc.report.hourly) {
            if (h.timestamp <= 0) continue
            val tr = h.motionTriggers ?: continue
            val c = Calendar.getInstance(zone).apply { timeInMillis = h.timestamp }
            // Same shift as photosPerHour: 00:xx lands in slot 23.
            val hour = (c.get(Calendar.HOUR_OF_DAY) + 23) % 24
            result[hour] = (result[hour] ?: 0) + tr
        }
        return result
    }

    /** Fractional hour-of-day (0..24) of a timestamp in the document's timezone. */
    fun hourOfDay(doc: StatsDocument, timestamp: Long): Double {
        val c = Calendar.getInstance(zone(doc)).apply { timeInMillis = timestamp }
        // Seconds are dropped, so 13:45:30 gives 13.75. The result stays below 24.
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0
    }
}
