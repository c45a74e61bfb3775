package com.elsavik.link.stats

import com.elsavik.link.config.CronJob
import com.elsavik.link.config.Crontab
import com.elsavik.link.config.MotionSchedule
import java.util.TimeZone

/**
 * Service-quality level of a Stats, separate from the technical [BoxHealth] findings.
 *
 * Three levels:
 *  - 🟢 operational (service is being delivered);
 *  - 🟠 degraded (the service limps);
 *  - 🔴 interrupted (no data visible on the server).
 */
object ServiceLevel {

    /** Tolerance before the last scheduled capture counts as missed. */
    private const val GRACE_MS = 1_200_000L

    enum class Level { GREEN, ORANGE, RED }

    /**
     * Intended mission of a box, as read on the Stats. The configuration
     * (`system.mission`) comes first; without it, `report.box.sub_mode`
     * decides; failing both, timelapse is assumed.
     */
    enum class Mission(val conf: String?, val schedulesCaptures: Boolean, val detectsMotion: Boolean) {
        TIMELAPSE("timelapse", true, false),
        MOTION_DETECTION("detection", false, true),
        HYBRID("hybrid", true, true),
        TRANSPORT("transport", false, false),
        /**
         * With a null conf, fromConf never returns UNKNOWN.
         */
        UNKNOWN(null, true, false);

        companion object {
            /** `system.mission` value as configured (trimmed, case-insensitive). */
            fun fromConf(value: String?): Mission? {
                // A blank or unmatched value gives null, not UNKNOWN.
                val norm = value?.trim()?.lowercase() ?: return null
                return values().firstOrNull { it.conf == norm }
            }

            /** Fallback for a report without `system.mission`: maps the `sub_mode` echo. */
            fun fromSubMode(subMode: String?): Mission? = when (subMode) {
                "TIMELAPSE" -> TIMELAPSE
                "NONE" -> TRANSPORT
                "MOTION_DETECTION" -> MOTION_DETECTION
                "HYBRID" -> HYBRID
                else -> null
            }
        }
    }

    /**
     * @param lastExpectedAt time of the last scheduled "send" capture (≤ now);
     *   `null` if none.
     */
    data class Assessment(
        val mission: Mission,
        val level: Level,
        /** Short dominant status, for the user. */
        val headline: String,
        /** Human reasons, most severe first. Empty if green. */
        val reasons: List<String>,
        /** Expected captures not received since the last photo on the server; `null` if not evaluated. */
        val missedSinceLastPhoto: Int?,
        val lastExpectedAt: Long?,
    ) {
        /**
         * True for ORANGE as well as RED.
         */
        val isFault: Boolean get() = level != Level.GREEN
    }

    /** Mission of a document; a [localMission] configured on the phone takes precedence. */
    fun mission(doc: StatsDocument?, localMission: String? = null): Mission {
        // A valid local mission wins even without a document. assess() calls this without one.
        Mission.fromConf(localMission)?.let { return it }
        if (doc == null) return Mission.UNKNOWN
        return Mission.fromConf(doc.configuration.values["system.mission"])
            ?: Mission.fromSubMode(doc.report.box.subMode)
            ?: Mission.TIMELAPSE
    }

    fun missionLabel(m: Mission): String = when (m) {
        Mission.TIMELAPSE -> "Timelapse"
        Mission.MOTION_DETECTION -> "Detection"
        Mission.HYBRID -> "Hybrid"
        Mission.TRANSPORT -> "Transport"
        Mission.UNKNOWN -> "Unknown mission"
    }

    /** Label of a detector state. */
    fun motionStateLabel(state: String?): String = when (state) {
        "SUSPENDED" -> "Suspended"
        "ARMED" -> "Armed"
        "COOLDOWN" -> "Cooldown"
        "TRIGGERED" -> "Triggered"
        "DISARMED" -> "Disarmed"
        // Both null and empty mean unknown. Unlisted states are shown as they are.
        null, "" -> "Unknown state"
        else -> state
    }

    /** Calm label of a motion refusal reason (no key names). */
    fun motionReasonLabel(reason: String?): String? = when (reason) {
        // Null lets the caller omit the ": reason" suffix. Unlisted reasons pass through
        // unchanged.
        null, "" -> null
        "battery_protection" -> "box battery protection"
        "phoneBattery" -> "phone battery low"
        "dailyQuota" -> "daily quota reached"
        "invalidConfiguration" -> "invalid configuration"
        "lowLight" -> "low light"
        "streaming" -> "continuous monitoring"
        "warmingUp" -> "camera starting up"
        "thermal" -> "high temperature"
        "exactAlarmUnavailable" -> "exact alarm unavailable"
        "confirmed" -> "trigger confirmed"
        "cooldown" -> "delay between captures"
        "cameraFailures" -> "paused after camera errors"
        "cameraOrMaintenanceBusy" -> "camera busy with a capture or maintenance"
        "ready" -> "ready"
        "sampling" -> "sampling"
        "disabledOrDisarmed" -> "feature disabled, incompatible mission or disarm order"
        "instantForegroundFailed" -> "continuous monitoring failed to start"
        "zonesGeometryChanged" -> "zones don't match the camera or framing (older firmware: delete them)"
        "disarmed" -> "disarmed"
        "transport" -> "transport mission"
        else -> reason
    }

    /**
     * Evaluation of a document, daily or intra-day. [daily] supplies the
     * percentage of captures achieved from `report.activity`.
     */
    fun assess(
        doc: StatsDocument?,
        daily: StatsDocument?,
        lastPhotoAt: Long,
        health: BoxHealth.Diagnosis?,
        now: Long = System.currentTimeMillis(),
    ): Assessment {
        val mission = mission(doc)
        val reasons = mutableListOf<Pair<Level, String>>()

        // Falls back to the daily document when doc is absent or carries no state. It may still be
        // null.
        val target = doc?.takeIf { it.carriesState } ?: daily
        // Transport mode is read on the latest document carrying the state.
        if (target?.report?.box?.mode == "TRANSPORT") {
            reasons += Level.ORANGE to "in transport (5 V cut on command)"
        }

        // Without a document, occurrences are computed in the device's default zone.
        val zone = doc?.let { StatsInsights.zone(it) } ?: TimeZone.getDefault()

        // Only scheduled captures (cron) can send photos.
        val cron = doc?.let { Crontab.fromStats(it, daily) } ?: emptyList()

        // Enabled capture lines set to "send".
        val sendJobs = cron.filter { it.enabled && it.isCapture() && it.post == "send" }
        // Includes capture lines not set to "send", which is what separates the two messages
        // below.
        val hasCaptures = cron.any { it.enabled && it.isCapture() }
        var missed: Int?
        var lastExpectedAt: Long?

        when {
            // No report received from the box: the cron-based count does not
            // apply, only the age of the last photo on the server is judged.
            doc == null -> {
                missed = null
                lastExpectedAt = null
                reasons += Level.ORANGE to "no .stats report received from the box"
                // Long.MAX_VALUE marks "no photo", and ago() renders it as "?". Under 6 h no age
                // reason is added, but the missing-report reason above always is.
                val sinceLastMs = if (lastPhotoAt > 0L) now - lastPhotoAt else Long.MAX_VALUE
                when {
                    lastPhotoAt <= 0L -> reasons += Level.RED to "no photo received"
                    sinceLastMs > 24L * 3_600_000 -> reasons += Level.RED to "last photo received ${ago(sinceLastMs)} ago"
                    sinceLastMs > 6L * 3_600_000 -> reasons += Level.ORANGE to "last photo received ${ago(sinceLastMs)} ago"
                }
            }

            !mission.schedulesCaptures -> {
                missed = null
                lastExpectedAt = null
                // No scheduled captures expected for this mission; a transport
                // mission whose box is not yet in transport mode is flagged.
                if (mission == Mission.TRANSPORT && target?.report?.box?.mode != "TRANSPORT") {
                    reasons += Level.ORANGE to "transport mission: scheduled captures suspended"
                }
            }

            // Scheduled "send" captures: count those expected since the last photo.
            sendJobs.isNotEmpty() -> {
                // Last scheduled trigger (≤ now).
                lastExpectedAt = sendJobs
                    .mapNotNull { it.expression?.previous(now, zone) }
                    .maxOrNull()
                // Counted from (last photo + 1 min) to now; without any photo,
                // over the last 30 days.
                val from = if (lastPhotoAt > 0L) lastPhotoAt + 60_000L else now - 30L * 24L * 3_600_000L
                // A job without an expression adds 0. Jobs firing at the same moment each count.
                val expectedSincePhoto = sendJobs.sumOf { it.expression?.occurrencesBetween(from, now, zone) ?: 0 }
                // −1 if the last trigger is less than GRACE_MS old and its photo
                // has not arrived yet: it may still be on its way.
                missed = (expectedSincePhoto - if (
                    lastExpectedAt != null && now - lastExpectedAt < GRACE_MS &&
                    lastExpectedAt > lastPhotoAt
                ) 1 else 0).coerceAtLeast(0)
                val sinceLastMs = if (lastPhotoAt > 0L) now - lastPhotoAt else Long.MAX_VALUE
                when {
                    // No photo ever received despite "send" captures.
                    lastPhotoAt <= 0L ->
                        reasons += Level.RED to "no photo received by the server"
                    // RED needs both conditions. Four missed captures inside 3 hours stay ORANGE.
                    missed >= 4 && sinceLastMs >= 3 * 3_600_000 ->
                        reasons += Level.RED to "$missed expected captures not received, last photo ${ago(sinceLastMs)} ago"
                    missed >= 2 ->
                        reasons += Level.ORANGE to "$missed expected captures not received (last photo ${ago(sinceLastMs)} ago)"
                }
            }

            else -> {
                lastExpectedAt = null
                // Captures are scheduled but none is set to "send": the server
                // receives no photo.
                if (hasCaptures) {
                    reasons += Level.ORANGE to
                        "no capture line set to “send”: nothing is sent to the server"
                } else if (target?.report?.box?.mode != "TRANSPORT") {
                    // No enabled capture line at all.
                    reasons += Level.ORANGE to "no scheduled capture"
                }
                missed = null
            }
        }

        // Detection (hybrid included, determined by the mission), judged on the
        // motion echo of the report.
        if (mission.detectsMotion && doc != null) {
            detection(doc, mission, cron, now, zone, reasons)
        }

        // % of captures achieved, from the previous day's report.activity.
        val a = daily?.report?.activity
        if (a != null) {
            // A missing count is read as 0. An expected count of 0 skips the percentage, avoiding
            // division by zero.
            val expected = a.tasksExpected ?: 0
            val done = a.tasksExecuted ?: 0
            if (expected > 0) {
                // Integer division truncates: 7 of 9 gives 77%. Both bands are ORANGE, and 80% or
                // more adds nothing.
                val pct = done * 100 / expected
                when {
                    pct < 50 -> reasons += Level.ORANGE to "yesterday $pct% of captures done ($done / $expected)"
                    pct < 80 -> reasons += Level.ORANGE to "yesterday $pct% of captures done ($done / $expected)"
                }
            }
        }

        // Health findings that degrade or halt the service.
        if (health != null) {
            // Codes not listed here add no reason.
            for (f in health.findings) when (f.code) {
                // Silence is red only when another reason is already red.
                "stats.silent" -> {
                    // Only reasons added before this finding count. A red finding later in the
                    // same list does not turn silence red, so the health checks must stay after
                    // the cron, detection and activity checks.
                    val alreadyRed = Level.RED in reasons.map { it.first }
                    reasons += (if (alreadyRed) Level.RED else Level.ORANGE) to reasonOf(f, now)
                }
                "box.battery_protection", "energy.battery.critical" -> reasons += Level.RED to reasonOf(f)
                "energy.battery.low", "energy.autonomy", "upload.backlog",
                "upload.failing", "camera.unavailable", "pwbe.offline",
                "stats.stale", "storage.full", "storage.low", "network.cellular",
                "system.kiosk", "system.device_owner", "energy.negative_balance" -> {
                    // Only these two codes can reach RED, and only at CRITICAL severity.
                    val level = if (f.severity == BoxHealth.Severity.CRITICAL &&
                        f.code in setOf("storage.full", "camera.unavailable")
                    ) Level.RED else Level.ORANGE
                    reasons += level to reasonOf(f, now)
                }
            }
        }

        // Ordinals run GREEN < ORANGE < RED, so the highest ordinal is the worst level. With no
        // reasons the level is GREEN.
        val max = reasons.maxByOrNull { it.first.ordinal }?.first ?: Level.GREEN
        // Sorting before distinct() keeps a text that was added twice only at its most severe
        // position.
        val unique = reasons.sortedByDescending { it.first.ordinal }.map { it.second }.distinct()
        return Assessment(
            mission = mission,
            level = max,
            headline = levelLabel(max),
            reasons = unique,
            missedSinceLastPhoto = missed,
            lastExpectedAt = lastExpectedAt,
        )
    }

    /**
     * Detection reasons, from the report's motion echo. A quota reached on a
     * past day is orange; today's quota reached is red on a detection box
     * (no capture possible until midnight), orange otherwise.
     */
    private fun detection(
        doc: StatsDocument,
        mission: Mission,
        cron: List<CronJob>,
        now: Long,
        zone: TimeZone,
        reasons: MutableList<Pair<Level, String>>,
    ) {
        val motion = doc.report.motion
        if (motion == null) {
            // A daily report may lack the motion block; on an intraday report
            // its absence means firmware predating detection.
            if (!doc.isDaily) reasons += Level.ORANGE to
                "detection state missing from the report (firmware predates detection)"
            return
        }
        val quota = MotionQuota.of(doc, now)
        // Quota reached on a past day.
        if (quota != null && !quota.current && quota.reached) {
            reasons += Level.ORANGE to quotaReachedLabel(quota)
        }
        if (doc.isDaily) return
        val scheduledArmed = MotionSchedule.armedAt(cron, now, zone)
        when (motion.state) {
            "ARMED", "COOLDOWN", "TRIGGERED" -> {}
            "SUSPENDED" -> if (motion.reason != "dailyQuota") {
                val why = motionReasonLabel(motion.reason)?.let { ": $it" } ?: ""
                reasons += Level.ORANGE to "detection suspended$why"
            }
            else -> if (scheduledArmed != false) {
                reasons += Level.ORANGE to when {
                    motion.enabled == false -> "detection disabled (motion_detection)"
                    motion.armed == false -> "detection disarmed (motion off order)"
                    else -> "detection disarmed"
                }
            }
        }
        // Without a quota object, the refusal reason alone decides.
        val quotaReached = if (quota != null) quota.current && quota.reached
        else motion.reason == "dailyQuota"
        if (quotaReached) {
            // Detection box: protection out of service until midnight: RED.
            // On hybrid, the timelapse keeps sending: ORANGE.
            val level = if (mission == Mission.MOTION_DETECTION) Level.RED else Level.ORANGE
            // A null quota yields the generic "paused until midnight" label.
            reasons += level to quotaReachedLabel(quota)
        }
    }

    fun quotaReachedLabel(q: MotionQuota?): String = q?.let {
        if (it.current) "daily quota reached (${it.triggers}/${it.quota} triggers): " +
            "detection paused until midnight"
        else "daily quota reached ${it.dayLabel} (${it.triggers}/${it.quota} triggers)"
    } ?: "daily quota reached: detection paused until midnight"

    fun levelLabel(l: Level): String = when (l) {
        Level.GREEN -> "Service OK"
        Level.ORANGE -> "Service degraded"
        Level.RED -> "Service interrupted"
    }

    /** User-facing label of a health finding. */
    private fun reasonOf(f: BoxHealth.Finding, now: Long = 0L): String = when (f.code) {
        // Without now, the duration is unknown.
        "stats.silent" -> "no report for " + if (f.since > 0 && now > 0) ago(now - f.since) else "?"
        "stats.stale" -> "daily report overdue"
        "energy.battery.low" -> "battery low (${f.detail?.substringBefore(" (") ?: ""})".replace(" ()", "")
        "energy.battery.critical" -> "battery critical (${f.detail?.substringBefore(" \u2014") ?: ""})".replace(" ()", "")
        "energy.autonomy" -> "battery running down: ${f.detail?.substringBefore(" at ") ?: "a few days left"}"
        "upload.backlog" -> "photos piling up, waiting to be sent"
        "upload.failing" -> "uploads failing"
        "storage.low" -> "storage low"
        "storage.full" -> "storage full"
        "network.cellular" -> "no cellular data"
        "camera.unavailable" -> "camera unavailable"
        "pwbe.offline" -> "PW-BE module unreachable"
        "system.kiosk" -> "kiosk mode lost"
        "system.device_owner" -> "Device Owner lost"
        "energy.negative_balance" -> "negative energy balance"
        "box.battery_protection" -> "battery protection: the box is running on the phone alone"
        else -> f.title
    }

    private fun ago(ms: Long): String = when {
        ms == Long.MAX_VALUE -> "?"
        // Truncating, with at least "1 min": 90 min gives "1 h", 30 h gives "1 d".
        ms < 3_600_000 -> "${(ms / 60_000).coerceAtLeast(1)} min"
        ms < 24 * 3_600_000 -> "${ms / 3_600_000} h"
        else -> "${ms / 86_400_000} d"
    }
}
