package com.elsavik.link.stats

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The phone's motion-sensor quota for the day (`report.motion` + the `motion_daily_quota` setting). */
data class MotionQuota(val triggers: Int, val quota: Int, val day: String, val current: Boolean, val yesterday: Boolean) {
    val reached: Boolean get() = triggers >= quota

    /** "today" / "yesterday" / "on 1 Jun" for the day the quota applies to. */
    val dayLabel: String get() = when {
        current -> "today"
        yesterday -> "yesterday"
        else -> runCatching {
            val out = SimpleDateFormat("d MMM", Locale.ENGLISH)
            "on " + out.format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!)
        }.getOrDefault("on $day")
    }

    companion object {
        private const val DAY_MS = 86_400_000L

        /** Quota from a doc; null if there are no motion triggers or no positive quota. The displayed `triggers` is the **day the quota applies to** (not "now"). */
        fun of(doc: StatsDocument?, now: Long = System.currentTimeMillis()): MotionQuota? {
            val m = doc?.report?.motion ?: return null
            val t = m.triggers ?: return null
            val configured = doc.configuration.values["motion.motion_daily_quota"]?.toIntOrNull()
            // Non-daily docs prefer the quota reported with the motion data over the configured one.
            val q = (if (doc.isDaily) configured else m.dailyQuota ?: m.quotaLeft?.let { it + t } ?: configured)
                ?: return null
            // A zero or negative quota would make `reached` true from the first trigger, so no
            // quota is reported.
            if (q <= 0) return null
            val z = StatsInsights.zone(doc)
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = z }
            // Quota day: daily reports are anchored to the day they cover; other docs carry `motion.day`.
            val day = when {
                doc.isDaily -> date.format(Date(StatsInsights.dayStart(doc)))
                else -> m.day?.takeIf { it.isNotBlank() } ?: date.format(Date(doc.currentStatsDate))
            }
            val today = date.format(Date(now))
            // Half a day before today's midnight falls inside the previous calendar day even when
            // that day is 23 or 25 hours long.
            val yesterday = date.format(Date(StatsInsights.midnight(now, z) - DAY_MS / 2))
            return MotionQuota(t, q, day, day == today, day == yesterday)
        }
    }
}
