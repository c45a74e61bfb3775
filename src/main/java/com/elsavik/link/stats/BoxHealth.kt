/*
 * Turns one parsed stats report into a severity-ranked diagnosis, and turns sets of daily reports
 * into chart series. diagnose picks thresholds from the battery chemistry and computes battery
 * autonomy once from the report and earlier dailies. It then runs a fixed sequence of private
 * checks, each appending findings to one shared list. The list is sorted, its worst severity
 * becomes the overall severity and headline, and headline readings are gathered into Vitals.
 * charge and autonomy also serve on their own, and trends and the hourly helpers turn reports into
 * time-stamped points; the object holds no mutable state.
 */
package com.elsavik.link.stats

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Diagnoses a box's health from one stats report and charts trends
 * across its daily reports.
 */
object BoxHealth {

    /**
     * Each check compares inclusively: a value equal to a warn or critical limit already raises
     * the finding. Durations are in milliseconds; 26 * 3_600_000 is 26 hours. The battery limits
     * are volts and the production limits are fractions of 1, not percents.
     */
    data class Thresholds(
        val staleAfterMs: Long = 26 * 3_600_000L,     // no report for this long → warning
        val silentAfterMs: Long = 50 * 3_600_000L,    // → critical
        // Depends on the battery's chemistry — see [thresholdsFor].
        val batteryLowVolts: Double = 12.9,
        val batteryCriticalVolts: Double = 12.5,
        val batteryHighVolts: Double = 15.0,
        val productionWarnRatio: Double = 0.80,       // captures ran / expected
        val productionCriticalRatio: Double = 0.50,
        val uploadWarnRate: Int = 90,                 // % success
        val pendingWarnCount: Int = 50,
        val pendingOldestWarnMs: Long = 2 * 86_400_000L,
        val rebootsWarn: Int = 3,
        val netMahWarn: Int = -200,
        val autonomyWarnDays: Double = 14.0,          // warning at or below this
        val autonomyCriticalDays: Double = 5.0,
    )

    // Lithium and unrecognized chemistries.
    val DEFAULT = Thresholds()

    /** Lead-acid, AGM and gel packs: lower voltage thresholds. */
    val LEAD_ACID = Thresholds(
        batteryLowVolts = 12.0,
        batteryCriticalVolts = 11.5,
        batteryHighVolts = 15.0,
    )

    /** From the report's battery block; anything unrecognized falls back
     * to the defaults. */
    fun thresholdsFor(doc: StatsDocument): Thresholds {
        /**
         * Normalising removes case and hyphens, so "Li-FePO4" becomes "LIFEPO4". A missing
         * chemistry returns the defaults straight away.
         */
        val c = doc.info.battery.chemistry?.uppercase()?.replace("-", "") ?: return DEFAULT
        /**
         * Substring matches, tried in order: the lithium patterns are checked first, so a string
         * matching both families gets the defaults. For example, "agm" becomes "AGM" and gets
         * LEAD_ACID.
         */
        return when {
            "LIFEPO" in c || "LFP" in c -> DEFAULT
            "PB" in c || "LEAD" in c || "AGM" in c || "GEL" in c ||
                "PLOMB" in c -> LEAD_ACID
            else -> DEFAULT
        }
    }

    /** A state of charge in percent, and whether it is an estimate. */
    data class Charge(val percent: Double, val estimate: Boolean) {
        /**
         * For example, 63.6 with estimate true gives "~64%". A measured value has no tilde.
         */
        val label get() = "${if (estimate) "~" else ""}${percent.roundToInt()}%"
    }

    /**
     * The report's own state of charge, else the latest hourly row that
     * carries one.
     */
    fun charge(r: Report): Charge? =
        r.pwbe.stateOfCharge?.let { s -> s.percent?.let { Charge(it, s.isEstimate) } }
            ?: charge(r.hourly.lastOrNull { it.socPercent != null })

    /**
     * Only an anchor exactly equal to "ESTIMATE" marks the charge as estimated; any other anchor,
     * or none, counts as measured.
     */
    fun charge(h: HourlyEntry?): Charge? =
        h?.socPercent?.let { Charge(it, estimate = h.socAnchor == "ESTIMATE") }

    // ─── Battery autonomy ──────────────────────────────────────────

    /** Number of dailies, this one included, averaged into the drain. */
    const val AUTONOMY_DAYS_AVERAGED = 7

    /**
     * Days of stored energy at the recent consumption.
     *
     * The drain is the mean net balance of this daily and of up to
     * [AUTONOMY_DAYS_AVERAGED] - 1 other dailies from [history], most
     * recent first. Null for a non-daily report, when the charge, the
     * remaining capacity or the period's balance is missing, or when the
     * mean balance isn't negative.
     */
    fun autonomy(doc: StatsDocument, history: List<StatsDocument> = emptyList()): Autonomy? {
        // Autonomy is only meaningful over a whole day's balance, so reports that aren't dailies
        // get none.
        if (!doc.isDaily) return null
        val r = doc.report
        // Both the percent and its estimate flag come from charge, which may fall back to the last
        // hourly row.
        val soc = charge(r) ?: return null
        // Remaining charge: reported directly, or derived from SoC and capacity.
        val remaining = r.pwbe.stateOfCharge?.remainingMah
            ?: r.pwbe.stateOfCharge?.let { s -> s.capacityMah?.let { (soc.percent * it / 100.0).roundToInt() } }
            ?: return null
        // Today's balance is required even when history holds enough other days; without it no
        // mean is formed.
        val todayNet = r.pwbe.currents?.netMah ?: return null
        // Excludes the same document and any daily sharing its date, so today isn't counted twice.
        // The rest are sorted newest first and only the six most recent are kept. Dailies with no
        // net balance are skipped rather than counted as zero. The list always starts with
        // todayNet, so it is never empty.
        val drain = (
            listOf(todayNet) + history
                .filter { it !== doc && it.isDaily && it.currentStatsDate != doc.currentStatsDate }
                .mapNotNull { h -> h.report.pwbe.currents?.netMah?.let { h.currentStatsDate to it } }
                .sortedByDescending { it.first }
                .take(AUTONOMY_DAYS_AVERAGED - 1)
                .map { it.second }
            )
        // A non-negative mean balance means the battery isn't running down.
        val avgNet = drain.average()
        // Example: nets of -300, -200 and -400 average -300, so the function carries on. A mean of
        // +50 or 0 returns null, since nothing is running down.
        if (avgNet >= 0) return null
        // Worked case: 80% of 10000 mAh gives 8000 remaining; 8000 / 300 ≈ 26.7 days. The drain is
        // stored rounded and negative (-300), with daysAveraged = 3.
        return Autonomy(
            days = remaining / -avgNet,
            remainingMah = remaining,
            drainMahPerDay = avgNet.roundToInt(),
            daysAveraged = drain.size,
            estimate = soc.estimate,
        )
    }

    /** Estimated days of battery left, and what they were computed from. */
    data class Autonomy(
        val days: Double,
        val remainingMah: Int,
        val drainMahPerDay: Int,
        val daysAveraged: Int,
        val estimate: Boolean,
    ) {
        /**
         * Days are rounded for display: 0.6 gives "less than a day", 1.4 gives "1 day", 1.5 gives
         * "2 days", and an estimated 26.7 gives "~27 days".
         */
        val label
            get() = if (days < 1.0) "less than a day"
            else "${if (estimate) "~" else ""}${days.roundToInt()} day${if (days.roundToInt() > 1) "s" else ""}"
    }

    // ─── Daily health report ───────────────────────────────────────

    enum class Severity {
        /**
         * Declaration order is the severity ranking: diagnose sorts on the enum's natural order,
         * so reordering these constants changes which finding comes first and the overall
         * severity.
         */
        OK, INFO, WARNING, CRITICAL;

        /**
         * OK and INFO are not faults, so notices such as transport mode or an absent ext card stay
         * out of Diagnosis.faults.
         */
        val isFault: Boolean get() = this == WARNING || this == CRITICAL
    }

    /**
     * since is the time the condition dates from, on the same millisecond clock as now in
     * diagnose. It is left at 0 when unknown, which sorts such findings ahead of dated ones of
     * equal severity.
     */
    data class Finding(
        val severity: Severity,
        val code: String,
        val title: String,
        val detail: String? = null,
        val since: Long = 0L,
    )

    /** Headline readings of one report. */
    data class Vitals(
        val mode: String?,
        val pwbeBatteryVolts: Double?,
        val batterySocPercent: Int?,
        val netMah: Int?,
        val autonomy: Autonomy?,
        val phoneBatteryPercent: Int?,
        val photosToday: Int?,
        val photosExpected: Int?,
        val filesPending: Int?,
        val temperatureC: Double?,
        val signal: Int?,
        val networkType: String?,
        val firmware: String?,
        val pwbeFirmware: String?,
        val freeSpaceGb: Int?,
        val uptimeHours: Long?,
    )

    /**
     * severity is the worst finding's severity, or OK when there are none. observedAt is the
     * report's own stats date, not the time of diagnosis.
     */
    data class Diagnosis(
        val severity: Severity,
        val headline: String,
        val findings: List<Finding>,
        val vitals: Vitals,
        val observedAt: Long,
        val statsType: String,
    ) {
        /**
         * Keeps the worst-first order of findings, since filter preserves order.
         */
        val faults get() = findings.filter { it.severity.isFault }
    }

    /** Runs every check on [doc]; findings come worst severity first. */
    fun diagnose(
        doc: StatsDocument,
        now: Long = System.currentTimeMillis(),
        t: Thresholds = thresholdsFor(doc),
        history: List<StatsDocument> = emptyList(),
    ): Diagnosis {
        // Shared by every check below; each check only appends to it, and ordering happens once
        // after all have run.
        val findings = mutableListOf<Finding>()
        val r = doc.report
        // Shared by the energy checks and the vitals.
        val autonomy = autonomy(doc, history)

        // The call order matters only for ties: findings with equal severity and since keep the
        // order in which these checks added them.
        freshness(doc, now, t, findings)
        mode(r, findings)
        pwbe(r, t, findings, autonomy)
        production(r, t, findings)
        uploads(doc, now, t, findings)
        storage(r, findings)
        system(r, t, findings)
        connectivity(r, findings)
        cameras(r, findings)
        appHealth(r, findings)
        vibration(r, findings)

        // CRITICAL sorts first because enum comparison follows declaration order. Within a
        // severity, smaller since comes first. sortedWith is stable, so remaining ties keep check
        // order.
        val ordered = findings.sortedWith(compareByDescending<Finding> { it.severity }.thenBy { it.since })
        // With no findings at all the diagnosis is OK.
        val worst = ordered.firstOrNull()?.severity ?: Severity.OK
        return Diagnosis(
            severity = worst,
            headline = headline(worst, ordered, r),
            findings = ordered,
            vitals = vitals(doc, autonomy),
            observedAt = doc.currentStatsDate,
            statsType = doc.statsType,
        )
    }

    /**
     * Raises at most one finding: undated, silent or overdue.
     */
    private fun freshness(doc: StatsDocument, now: Long, t: Thresholds, f: MutableList<Finding>) {
        val age = doc.ageMs(now)
        // An age of Long.MAX_VALUE from ageMs is read as an undated report. It returns early,
        // since no age comparison makes sense.
        if (age == Long.MAX_VALUE) {
            f += Finding(Severity.WARNING, "stats.undated", "Undated report", "The file carries no generation date.")
            return
        }
        // Integer division truncates, so an age of 30.9 h is shown as 30 h.
        val hours = age / 3_600_000
        // Silent is tested first, so a 60 h age gives only the critical finding. With the
        // defaults, 26 h up to but excluding 50 h is a warning.
        when {
            age >= t.silentAfterMs -> f += Finding(
                Severity.CRITICAL, "stats.silent", "Box silent",
                "No report for $hours h — the box has missed at least two nightly uploads.",
                since = doc.currentStatsDate,
            )
            age >= t.staleAfterMs -> f += Finding(
                Severity.WARNING, "stats.stale", "Report overdue",
                "Last report $hours h ago; a daily file is due every night.",
                since = doc.currentStatsDate,
            )
        }
    }

    /**
     * Mode and state are checked independently, so one report can yield two findings here. Modes
     * other than the two listed add nothing.
     */
    private fun mode(r: Report, f: MutableList<Finding>) {
        when (r.box.mode) {
            "BATTERY_PROTECTION" -> f += Finding(
                Severity.CRITICAL, "box.battery_protection", "Battery protection",
                "The PW-BE has cut the 5 V: the box battery is flat and the phone is on its own.",
            )
            "TRANSPORT" -> f += Finding(
                Severity.INFO, "box.transport", "In transport",
                "5 V cut on command — the box is travelling, not working.",
            )
        }
        // State strings are matched exactly; other values, including null, add nothing.
        when (r.box.state) {
            "ERROR" -> f += Finding(Severity.CRITICAL, "box.state", "Box reports an error")
            "WARNING" -> f += Finding(Severity.WARNING, "box.state", "Box reports a warning")
        }
    }

    /**
     * The offline finding doesn't return early: voltage, autonomy and ext checks still run on
     * whatever fields are present.
     */
    private fun pwbe(r: Report, t: Thresholds, f: MutableList<Finding>, autonomy: Autonomy?) {
        val p = r.pwbe
        // The power module couldn't be reached over BLE: no readings this period.
        if (p.isOffline) {
            val cause = p.collectionCause
            f += Finding(
                Severity.WARNING, "pwbe.offline", "Power module unreachable",
                buildString {
                    // The status is interpolated as is, so a null status reads as "null" in the
                    // text.
                    append("BLE collection ${p.collectionStatus}")
                    if (cause != null) append(" · cause: $cause")
                    append(" — no voltage, current or environment reading this period.")
                },
            )
        }
        // Battery voltage against the chemistry's thresholds.
        val chargeShown = charge(r)
        // Appended to voltage details, e.g. " (~64%)"; empty when no charge is known.
        val chargeLabel = chargeShown?.let { " (${it.label})" } ?: ""
        p.batteryVoltage?.let { v ->
            when {
                // The first matching branch wins. With the defaults, 12.7 V is low, 12.4 V
                // critical and 15.2 V over-voltage. Under LEAD_ACID, 12.7 V raises nothing.
                v <= t.batteryCriticalVolts -> f += Finding(
                    Severity.CRITICAL, "energy.battery.critical", "Battery critically low",
                    "%.2f V%s — near the BMS cut-off".format(v, chargeLabel),
                )
                v <= t.batteryLowVolts -> f += Finding(
                    Severity.WARNING, "energy.battery.low", "Battery low",
                    "%.2f V%s (below %.2f V)".format(v, chargeLabel, t.batteryLowVolts),
                )
                v >= t.batteryHighVolts -> f += Finding(
                    Severity.WARNING, "energy.battery.high", "Battery over-voltage",
                    "%.2f V".format(v),
                )
            }
        }
        // Days left at the recent drain.
        if (autonomy != null) {
            // With the defaults, 4 days is critical, 10 days a warning and 20 days nothing.
            val level = when {
                autonomy.days <= t.autonomyCriticalDays -> Severity.CRITICAL
                autonomy.days <= t.autonomyWarnDays -> Severity.WARNING
                else -> null
            }
            // The text repeats the charge label recomputed from the report; it is the same value
            // as chargeShown.
            level?.let {
                f += Finding(
                    it, "energy.autonomy", "Battery running down",
                    "${autonomy.label} left at ${autonomy.drainMahPerDay} mAh/day " +
                        "(mean of ${autonomy.daysAveraged} " +
                        "${if (autonomy.daysAveraged > 1) "days" else "day"}) — " +
                        "${autonomy.remainingMah} mAh remaining" +
                        (charge(r)?.let { " (${it.label})" } ?: "") + ".",
                )
            }
        } else if (charge(r) == null) {
            // No charge state: only the period's net balance is left to judge.
            p.currents?.netMah?.takeIf { it <= t.netMahWarn }?.let {
                // Reached only when there is neither autonomy nor any charge. With the default of
                // -200, a balance of -250 warns and -150 doesn't. When a charge exists but
                // autonomy is null, no balance finding is made.
                f += Finding(
                    Severity.WARNING, "energy.negative_balance", "Negative energy balance",
                    "$it mAh over the period — drawing more than the panel returns.",
                )
            }
        }
        // An ext card is known but doesn't answer.
        p.ext?.takeIf { it.connected == false && it.serialNumber != null }?.let {
            // Requires connected to be explicitly false; a null connected state raises nothing.
            f += Finding(
                Severity.INFO, "pwbe.ext.absent", "Ext device not detected",
                "Card ${it.label} known but nothing answers on the connector.",
            )
        }
    }

    /**
     * Reports without an activity block skip every production check.
     */
    private fun production(r: Report, t: Thresholds, f: MutableList<Finding>) {
        val a = r.activity ?: return
        // Missing counts become 0, so a null expected count disables the ratio check below.
        val expected = a.tasksExpected ?: 0
        val executed = a.tasksExecuted ?: 0
        if (expected > 0) {
            // Example: 7 of 10 gives 0.7, a warning at "70 %". 5 of 10 gives exactly 0.5, which is
            // critical. 9 of 10 raises nothing.
            val ratio = executed.toDouble() / expected
            val pct = (ratio * 100).roundToInt()
            when {
                ratio <= t.productionCriticalRatio -> f += Finding(
                    Severity.CRITICAL, "capture.missing", "Captures missing",
                    "$executed of $expected scheduled tasks ran ($pct %).",
                )
                ratio <= t.productionWarnRatio -> f += Finding(
                    Severity.WARNING, "capture.behind", "Captures behind schedule",
                    "$executed of $expected scheduled tasks ran ($pct %).",
                )
            }
        }

        // Any positive count warns; there is no threshold for failed tasks.
        a.tasksFailed?.takeIf { it > 0 }?.let {
            f += Finding(
                Severity.WARNING, "capture.failed", "Failed tasks",
                "$it task(s) failed during the period.",
            )
        }

        // Jobs that failed, or were expected but never ran; at most three.
        a.jobs.filter { (it.failed ?: 0) > 0 || (it.expected ?: 0) > 0 && (it.executed ?: 0) == 0 }
            .take(3)
            .forEach { j ->
                f += Finding(
                    Severity.WARNING, "capture.job", "Job not running: ${j.command ?: j.cron ?: "?"}",
                    "expected ${j.expected ?: 0}, executed ${j.executed ?: 0}, " +
                        "failed ${j.failed ?: 0}" +
                        (j.lastStatus?.let { " · last $it" } ?: ""),
                )
            }
    }

    /**
     * Three independent checks: success rate, backlog size and backlog age.
     */
    private fun uploads(doc: StatsDocument, now: Long, t: Thresholds, f: MutableList<Finding>) {
        val a = doc.report.activity ?: return
        // The rate only counts when something was attempted: sent plus failures must exceed zero.
        // Otherwise a rate with no traffic can't warn. With the default of 90, a rate of 85 warns.
        a.uploadSuccessRate?.let { rate ->
            if (rate < t.uploadWarnRate && (a.filesSent ?: 0) + (a.uploadFailures ?: 0) > 0) {
                f += Finding(
                    Severity.WARNING, "upload.failing", "Uploads failing",
                    "$rate % success · ${a.uploadFailures ?: 0} failure(s).",
                )
            }
        }

        // Pending stock count when present, else the flat pending count.
        val pending = a.pendingStock?.count ?: a.filesPending ?: 0
        // With the default of 50, a count of 50 already warns. The size suffix appears only when
        // the stock block reports it.
        if (pending >= t.pendingWarnCount) {
            val size = a.pendingStock?.sizeMb?.let { ", %.1f MB".format(it) } ?: ""
            f += Finding(
                Severity.WARNING, "upload.backlog", "Photos piling up",
                "$pending file(s) waiting$size.",
            )
        }
        // The oldest date is parsed in the configured timezone. A non-positive epoch is skipped,
        // as is an empty backlog. The finding is dated from that file, so it sorts by how long the
        // backlog has waited.
        a.pendingStock?.oldest?.let { oldest ->
            val epoch = StatsParser.epoch(oldest, doc.configuration.timezone)
            if (epoch > 0 && now - epoch >= t.pendingOldestWarnMs && pending > 0) {
                f += Finding(
                    Severity.WARNING, "upload.stale_backlog", "Old photo stuck",
                    "The oldest pending file dates from $oldest.", since = epoch,
                )
            }
        }
    }

    /**
     * One pass per storage entry: state and each flag are separate tests, so one volume can raise
     * several findings. Only explicit true or false flags count; null is ignored.
     */
    private fun storage(r: Report, f: MutableList<Finding>) {
        r.core.storage.forEach { s ->
            val where = s.location ?: "storage"
            when (s.state) {
                "ERROR" -> f += Finding(
                    Severity.CRITICAL, "storage.full", "Storage full ($where)",
                    "${s.freeSpaceGb ?: "?"} GB free · ${s.usagePercent ?: "?"} % used",
                )
                "WARNING" -> f += Finding(
                    Severity.WARNING, "storage.low", "Storage low ($where)",
                    "${s.freeSpaceGb ?: "?"} GB free · ${s.usagePercent ?: "?"} % used",
                )
            }
            if (s.writeProtected == true) {
                f += Finding(
                    Severity.CRITICAL, "storage.write_protected", "Card write-protected ($where)",
                    "Nothing can be recorded.",
                )
            }
            if (s.corrupted == true) {
                f += Finding(Severity.CRITICAL, "storage.corrupted", "Card corrupted ($where)")
            }
            if (s.available == false) {
                f += Finding(Severity.CRITICAL, "storage.unavailable", "Storage unavailable ($where)")
            }
        }
    }

    /**
     * Missing reboot counts count as 0.
     */
    private fun system(r: Report, t: Thresholds, f: MutableList<Finding>) {
        val s = r.core.system
        (s.reboots ?: 0).let { n ->
            if (n >= t.rebootsWarn) f += Finding(
                Severity.WARNING, "system.reboots", "Repeated reboots",
                "$n reboot(s) during the period.",
            )
        }
        // Blank or "NONE" means no throttling. The four listed levels are critical; any other
        // non-blank level, including unknown ones, is a warning.
        s.thermalStatus?.takeIf { it.isNotBlank() && it != "NONE" }?.let { level ->
            val sev = if (level in setOf("SEVERE", "CRITICAL", "EMERGENCY", "SHUTDOWN"))
                Severity.CRITICAL else Severity.WARNING
            f += Finding(sev, "system.thermal", "Phone overheating", "Worst thermal level reached: $level.")
        }
        // Only an explicit false raises this; null means unknown and is ignored. The same holds
        // for the device-owner check below.
        if (s.kioskActive == false) {
            f += Finding(
                Severity.WARNING, "system.kiosk", "Kiosk mode off",
                "The box is no longer locked to the app.",
            )
        }
        if (s.deviceOwnerActive == false) {
            f += Finding(
                Severity.WARNING, "system.device_owner", "Device Owner lost",
                "Remote administration of the phone is no longer possible.",
            )
        }
        // The phone's own battery, apart from the box battery.
        r.core.battery.state?.let { bs ->
            val bat = r.core.battery
            // States other than ERROR and WARNING add nothing. A null health prints as "null".
            when (bs) {
                "ERROR" -> f += Finding(
                    Severity.CRITICAL, "phone.battery", "Phone battery failing",
                    "health ${bat.health} · ${bat.level ?: "?"} %",
                )
                "WARNING" -> f += Finding(
                    Severity.WARNING, "phone.battery", "Phone battery weak",
                    "health ${bat.health} · ${bat.level ?: "?"} %",
                )
            }
        }
        // Phone memory: a warning state or the low-memory flag.
        if (r.core.memory.state == "WARNING" || r.core.memory.lowMemory == true) {
            val mem = r.core.memory
            f += Finding(
                Severity.WARNING, "system.memory", "Low memory",
                "${mem.availRamMb ?: "?"} MB free of ${mem.totalRamMb ?: "?"} MB",
            )
        }
    }

    /**
     * A report with no cellular block raises nothing here.
     */
    private fun connectivity(r: Report, f: MutableList<Finding>) {
        // Only cellular is checked; a warning caused by data over Wi-Fi
        // isn't reported.
        val c = r.connectivity.cellular ?: return
        // The error detail joins the cause and the SIM state and may be an empty string when both
        // are null. A warning with any other cause is reported, with a possibly null detail.
        when (c.state) {
            "ERROR" -> f += Finding(
                Severity.CRITICAL, "network.cellular", "Cellular unavailable",
                listOfNotNull(c.stateCause, c.simState?.let { "SIM $it" }).joinToString(" · "),
            )
            "WARNING" -> if (c.stateCause != "data_via_wifi")
                f += Finding(Severity.WARNING, "network.cellular", "No cellular data", c.stateCause)
        }
    }

    private fun cameras(r: Report, f: MutableList<Finding>) {
        // One critical finding per matching camera: either an error state or an explicit
        // unavailable flag is enough.
        r.core.cameras.filter { it.state == "ERROR" || it.available == false }.forEach { c ->
            f += Finding(
                Severity.CRITICAL, "camera.unavailable", "Camera ${c.id ?: "?"} unavailable",
                c.lastUsed?.let { "last used $it" },
            )
        }
    }

    private fun appHealth(r: Report, f: MutableList<Finding>) {
        val a = r.core.app
        val anr = a.anrCount ?: 0
        val crash = a.crashCount ?: 0
        // A single finding covers both counters. Crashes are listed first, e.g. "2 crash(es) · 1
        // ANR"; a zero counter is left out.
        if (anr > 0 || crash > 0) {
            f += Finding(
                Severity.WARNING, "app.instability", "App unstable",
                listOfNotNull(
                    if (crash > 0) "$crash crash(es)" else null,
                    if (anr > 0) "$anr ANR" else null,
                ).joinToString(" · "),
            )
        }
    }

    private fun vibration(r: Report, f: MutableList<Finding>) {
        val v = r.vibration ?: return
        // The alert decision is the report's own; no threshold is applied here.
        if (!v.isAlert) return
        val intensity = when {
            // Locale.ROOT keeps a decimal point whatever the device locale. Rotation is preferred
            // over acceleration when both exist.
            v.rotationAvgDps != null -> String.format(Locale.ROOT, "%.2f °/s", v.rotationAvgDps)
            v.accelerationAvgMg != null -> String.format(Locale.ROOT, "%.1f mg", v.accelerationAvgMg)
            else -> "?"
        }
        // Sums the warning and error hours that are present; e.g. 3 and null give 3.
        val over = listOfNotNull(v.hoursWarning, v.hoursError).let { it.sum() }
        // Dated from the first hourly row in a warning or error vibration state, or 0 when no row
        // shows one.
        f += Finding(
            Severity.WARNING, "vibration",
            "Mount vibration: loose fixing or wind",
            "$intensity on average, $over h alerting out of ${v.hoursMeasured ?: 0} measured",
            since = r.hourly.firstOrNull {
                it.vibrationState == "WARNING" || it.vibrationState == "ERROR"
            }?.timestamp ?: 0L,
        )
    }

    /**
     * With findings present, it names the top one and counts the rest, e.g. "Battery low +2". An
     * INFO-only result is not OK, so it also gets a finding title.
     */
    private fun headline(worst: Severity, f: List<Finding>, r: Report): String = when {
        // Only for OK: a non-null mode other than PRODUCTION reads as "Idle (MODE)". A null mode
        // reads as nominal.
        worst == Severity.OK -> r.box.mode?.takeIf { it != "PRODUCTION" }
            ?.let { "Idle ($it)" } ?: "Everything nominal"
        f.size == 1 -> f.first().title
        else -> "${f.first().title} +${f.size - 1}"
    }

    /**
     * Hourly-derived readings come from the last hourly row, falling back to report-level fields.
     */
    private fun vitals(doc: StatsDocument, autonomy: Autonomy?): Vitals {
        val r = doc.report
        // May be null when the report has no hourly rows; signal and network type then come from
        // the connectivity block.
        val last = r.hourly.lastOrNull()
        return Vitals(
            mode = r.box.mode,
            pwbeBatteryVolts = r.pwbe.batteryVoltage,
            batterySocPercent = charge(r)?.percent?.roundToInt(),
            netMah = r.pwbe.currents?.netMah,
            autonomy = autonomy,
            phoneBatteryPercent = r.core.battery.level,
            photosToday = r.activity?.filesGenerated ?: r.core.storage.firstOrNull()?.photosWritten,
            photosExpected = r.activity?.tasksExpected,
            filesPending = r.activity?.pendingStock?.count ?: r.activity?.filesPending,
            temperatureC = r.pwbe.environment?.temperatureC,
            signal = last?.signal ?: r.connectivity.wifi?.signal,
            networkType = last?.networkType ?: r.connectivity.dataTx,
            firmware = doc.info.core.firmwareVersion,
            pwbeFirmware = doc.info.pwbe.firmwareVersion,
            freeSpaceGb = r.core.storage.firstOrNull()?.freeSpaceGb,
            uptimeHours = r.core.system.uptimeS?.div(3600),
        )
    }

    // ─── Trends ────────────────────────────────────────────────────

    data class Series(val label: String, val unit: String, val points: List<Pair<Long, Double>>) {
        /**
         * The newest value, because trends builds points oldest first.
         */
        val latest get() = points.lastOrNull()?.second
        /**
         * Change per day between the first and last points only, ignoring those in between.
         * Example: 12.8 V then 12.6 V two days later gives -0.1. It is null with fewer than two
         * points or no elapsed time.
         */
        val perDay
            get() = if (points.size < 2) null else {
                val days = (points.last().first - points.first().first) / 86_400_000.0
                if (days > 0) (points.last().second - points.first().second) / days else null
            }
    }

    /**
     * One value per daily per series, oldest first. A series with fewer
     * than two points is dropped: it draws nothing.
     */
    fun trends(docs: List<StatsDocument>): List<Series> {
        // Only dailies with a positive stats date, oldest first; the same date list is shared by
        // every series below.
        val days = docs.filter { it.isDaily && it.currentStatsDate > 0 }
            .sortedBy { it.currentStatsDate }
        // Returns early when there are no dailies, so no series is built.
        if (days.isEmpty()) return emptyList()
        // A day whose pick is null is skipped, not plotted as zero, so series may have different
        // lengths and gaps.
        fun s(label: String, unit: String, pick: (StatsDocument) -> Double?) =
            Series(label, unit, days.mapNotNull { d -> pick(d)?.let { d.currentStatsDate to it } })
        // Pending follows the same preference as the backlog check and Vitals: the stock count
        // first, then the flat count.
        return listOf(
            s("Battery", "V") { it.report.pwbe.batteryVoltage },
            s("State of charge", "%") { charge(it.report)?.percent },
            s("Energy balance", "mAh") { it.report.pwbe.currents?.netMah?.toDouble() },
            s("Photos", "") { it.report.activity?.filesGenerated?.toDouble() },
            s("Task success", "%") { it.report.activity?.successRate?.toDouble() },
            s("Pending", "files") { it.report.activity?.pendingStock?.count?.toDouble() ?: it.report.activity?.filesPending?.toDouble() },
            s("Free space", "GB") { it.report.core.storage.firstOrNull()?.freeSpaceGb?.toDouble() },
            s("Temperature", "°C") { it.report.pwbe.environment?.temperatureC },
        ).filter { it.points.size >= 2 }
    }

    /** Photos per hourly row. */
    fun hourlyPhotos(doc: StatsDocument): List<Pair<Long, Int>> =
        doc.report.hourly.mapNotNull { h -> h.photosCount?.let { h.timestamp to it } }

    /** PW-BE battery voltage per hourly row. */
    fun hourlyVoltage(doc: StatsDocument): List<Pair<Long, Double>> =
        doc.report.hourly.mapNotNull { h -> h.pwbeBatteryVoltage?.let { h.timestamp to it } }
}
