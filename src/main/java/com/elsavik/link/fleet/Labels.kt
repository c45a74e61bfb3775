/*
 * Translates server-side codes about boxes (lifecycle state, current mode and sub-mode, mission,
 * health findings and inspection alerts) into display text or color resource ids. Every function
 * is a stateless exact-match `when` on its input. Text comes from Android string resources through
 * the passed Context, except most finding labels, which are fixed English literals. Unmatched
 * codes usually come back as the raw code or the finding's title, while the hint and sub-mode
 * functions return null so callers can omit the line. Text and color for the same code live in
 * separate functions, so a newly supported state or mode must be added to both.
 */
package com.elsavik.link.fleet

import android.content.Context
import com.elsavik.link.R
import com.elsavik.link.stats.BoxHealth
import com.elsavik.link.stats.ServiceLevel

/**
 * 心跳和事件里的服务端**枚举**（拆盒/维护状态）→ 人话。unknown 原样透出——
 * 给用户看人话，给工程师调试留原始线索。
 */
object Labels {

    /**
     * Matching is exact and case-sensitive on the dotted server value, so a variant spelling such
     * as "In.Test" falls through to the raw-value branch instead of getting a translation. A state
     * added here usually also needs an entry in stateColor, which otherwise paints it neutral.
     */
    fun state(ctx: Context, stateEnum: String?): String = when (stateEnum) {
        "to.diagnose" -> ctx.getString(R.string.state_to_diagnose)
        "to.test" -> ctx.getString(R.string.state_to_test)
        "in.test" -> ctx.getString(R.string.state_in_test)
        "ready.to.assignment" -> ctx.getString(R.string.state_ready)
        "on.assignment" -> ctx.getString(R.string.state_on_mission)
        "assigned.to.circuit" -> ctx.getString(R.string.state_on_round)
        "in.remote.monitoring" -> ctx.getString(R.string.state_under_watch)
        "in.maintenance" -> ctx.getString(R.string.state_in_maintenance)
        "intervention.to.plan" -> ctx.getString(R.string.state_intervention)
        "decommissioned" -> ctx.getString(R.string.state_decommissioned)
        "" -> ctx.getString(R.string.fleet_state_unknown)
        // An empty string and a missing (null) state both render as the same unknown label, so the
        // user never sees a blank.
        null -> ctx.getString(R.string.fleet_state_unknown)
        else -> stateEnum // 原始枚举，未翻译——供排障
    }

    /** 状态彩色点：健康=ok、进行=info、需关注=warning、退役=error，其余中性。 */
    fun stateColor(stateEnum: String?): Int = when (stateEnum) {
        "on.assignment", "assigned.to.circuit", "ready.to.assignment" -> R.color.state_ok
        "in.test", "to.test", "in.remote.monitoring" -> R.color.state_info
        "to.diagnose", "in.maintenance", "intervention.to.plan" -> R.color.state_warning
        "decommissioned" -> R.color.state_error
        else -> R.color.state_neutral
    }

    /**
     * Box 卡片的非健康发现 → 短人话。
     * 未识别的 code 兜底显示 finding.title。
     */
    fun finding(ctx: Context, f: BoxHealth.Finding, now: Long = System.currentTimeMillis()): String {
        // Most labels are hard-coded English; only the two timing codes use string resources,
        // filling a placeholder with the age now - since, where since must be on the same
        // epoch-millisecond clock as the default now. For example, since = now - 7_200_000 passes
        // 7,200,000 ms to Ago.frDuration, while a since of 0 or less means the time is unknown and
        // shows "?". The cellular and box.state codes pick their wording by severity: only
        // CRITICAL gets the stronger text, and any other severity gets the milder one. Passing now
        // lets a list of cards share one reference instant.
        return when (f.code) {
            "box.transport" -> "In transport"
            "box.battery_protection" -> "Battery protection"
            "stats.stale" -> ctx.getString(
                R.string.card_stale_since,
                if (f.since > 0) Ago.frDuration(now - f.since) else "?"
            )
            "stats.silent" -> ctx.getString(
                R.string.card_silent_since,
                if (f.since > 0) Ago.frDuration(now - f.since) else "?"
            )
            "stats.undated" -> "Undated report"
            "pwbe.ext.absent" -> "Ext device not detected"
            "pwbe.offline" -> "PW-BE module unreachable"
            "camera.unavailable" -> "Camera unavailable"
            "storage.corrupted" -> "Card corrupted"
            "storage.unavailable" -> "Storage unavailable"
            "storage.low" -> "Storage low"
            "storage.full" -> "Storage full"
            "storage.write_protected" -> "Card write-protected"
            "upload.failing" -> "Uploads failing"
            "upload.backlog" -> "Photos piling up"
            "upload.stale_backlog" -> "Photo stuck in queue"
            "capture.failed" -> "Failed tasks"
            "capture.missing" -> "Captures missing"
            "capture.behind" -> "Captures behind schedule"
            "energy.battery.low" -> "Battery low"
            "energy.battery.critical" -> "Battery critical"
            "network.cellular" -> if (f.severity == BoxHealth.Severity.CRITICAL)
                "Cellular unavailable"
            else "No cellular data"
            "box.state" -> if (f.severity == BoxHealth.Severity.CRITICAL)
                "Box reports an error"
            else "Box reports a warning"
            "energy.autonomy" -> "Battery running down"
            "energy.battery.high" -> "Battery over-voltage"
            "energy.negative_balance" -> "Negative energy balance"
            "capture.job" -> "Cron line not running"
            "system.reboots" -> "Repeated reboots"
            "system.kiosk" -> "Kiosk mode lost"
            "system.thermal" -> "Phone overheating"
            "system.device_owner" -> "Device Owner lost"
            "system.memory" -> "Low memory"
            "app.instability" -> "App unstable"
            "phone.battery" -> "Phone battery faulty"
            else -> f.title // 兜底：真问题总被看见
        }
    }

    /** 当前模式码 → 人话（已翻）。未知值直接露原值供排障。 */
    fun mode(ctx: Context, mode: String?): String = when (mode) {
        // null and "" both give the unknown-mode label; matching is exact, so a lowercase
        // "production" would be shown raw.
        null -> ctx.getString(R.string.sheet_mode_unknown)
        "PRODUCTION" -> ctx.getString(R.string.sheet_mode_production)
        "BATTERY_PROTECTION" -> ctx.getString(R.string.sheet_mode_battery_protection)
        "TRANSPORT" -> ctx.getString(R.string.sheet_mode_transport)
        "" -> ctx.getString(R.string.sheet_mode_unknown)
        else -> mode
    }

    /** 模式一句人话解释（可为 null=不显示）。 */
    fun modeHint(ctx: Context, mode: String?): String? = when (mode) {
        "PRODUCTION" -> ctx.getString(R.string.sheet_mode_hint_production)
        "BATTERY_PROTECTION" -> ctx.getString(R.string.sheet_mode_hint_battery)
        "TRANSPORT" -> ctx.getString(R.string.sheet_mode_hint_transport)
        else -> null
    }

    /**
     * 模式角标颜色 — BATTERY_PROTECTION 警色，PRODUCTION 正常色，TRANSPORT 信息色；
     * 未知/未上报中性。
     */
    fun modeColor(mode: String?): Int = when (mode) {
        "BATTERY_PROTECTION" -> R.color.state_error
        "PRODUCTION" -> R.color.state_ok
        "TRANSPORT" -> R.color.state_info
        else -> R.color.state_neutral
    }

    /**
     * Unlike mode, an absent or empty sub-mode yields null rather than an unknown label, so the
     * caller can hide the sub-mode line entirely; known codes share their strings with mission().
     */
    fun subMode(ctx: Context, subMode: String?): String? = when (subMode) {
        null -> null
        "" -> null
        "TIMELAPSE" -> ctx.getString(R.string.sheet_submode_timelapse)
        "MOTION_DETECTION" -> ctx.getString(R.string.sheet_submode_motion)
        "HYBRID" -> ctx.getString(R.string.sheet_submode_hybrid)
        "NONE" -> ctx.getString(R.string.sheet_submode_none)
        else -> subMode
    }

    /** 任务码 → 人话。 */
    fun mission(ctx: Context, m: ServiceLevel.Mission): String = when (m) {
        ServiceLevel.Mission.TIMELAPSE -> ctx.getString(R.string.sheet_submode_timelapse)
        ServiceLevel.Mission.MOTION_DETECTION -> ctx.getString(R.string.sheet_submode_motion)
        ServiceLevel.Mission.HYBRID -> ctx.getString(R.string.sheet_submode_hybrid)
        // The when has no else branch, so adding a Mission constant breaks compilation until it is
        // mapped here; the TRANSPORT mission reuses the sub-mode "none" text.
        ServiceLevel.Mission.TRANSPORT -> ctx.getString(R.string.sheet_submode_none)
        ServiceLevel.Mission.UNKNOWN -> ctx.getString(R.string.sheet_mission_unknown)
    }

    /** 任务一句人话解释（可为 null=不显示）。 */
    fun missionHint(ctx: Context, m: ServiceLevel.Mission): String? = when (m) {
        // TIMELAPSE and UNKNOWN fall to the else branch and return null, so only these three
        // missions get an explanatory line.
        ServiceLevel.Mission.MOTION_DETECTION -> ctx.getString(R.string.sheet_mission_hint_detection)
        ServiceLevel.Mission.HYBRID -> ctx.getString(R.string.sheet_mission_hint_hybrid)
        ServiceLevel.Mission.TRANSPORT -> ctx.getString(R.string.sheet_mission_hint_transport)
        else -> null
    }

    /**
     * 巡检告警标识符 → 人话。
     * 未知标识符原样透出供排障。
     */
    fun alert(ctx: Context, name: String): String = when (name) {
        // 电量 / 电压
        "energy.battery.under_voltage" -> ctx.getString(R.string.alert_battery_under)
        "energy.battery.over_voltage" -> ctx.getString(R.string.alert_battery_over)
        "energy.battery.voltage" -> ctx.getString(R.string.alert_battery_voltage)
        "energy.battery.high_range" -> ctx.getString(R.string.alert_battery_range)
        // SD 卡
        "storage.sd_core.write_protected" -> ctx.getString(R.string.alert_sd_wp_core)
        "storage.sd_dslr.write_protected" -> ctx.getString(R.string.alert_sd_wp_dslr)
        "storage.sd_dslr.corrupted" -> ctx.getString(R.string.alert_sd_corrupted)
        "storage.sd_free_space.core" -> ctx.getString(R.string.alert_sd_space_core)
        "storage.sd_free_space.dslr" -> ctx.getString(R.string.alert_sd_space_dslr)
        "storage.sd_dslr.folder" -> ctx.getString(R.string.alert_sd_folder)
        // 模组
        "com.modem.techno" -> ctx.getString(R.string.alert_modem_techno)
        // 抓拍计划（本地 / 远程）
        "capture.local_cron.missing" -> ctx.getString(R.string.alert_local_cron_missing)
        "capture.local_photo.missing" -> ctx.getString(R.string.alert_local_photo_missing)
        "capture.remote_cron.missing" -> ctx.getString(R.string.alert_remote_cron_missing)
        "capture.remote_photo.missing" -> ctx.getString(R.string.alert_remote_photo_missing)
        // 长期失联 / 上传
        "missing.remote_photo.24h.batch" -> ctx.getString(R.string.alert_no_photo_24h)
        "missing.remote_photo.6h" -> ctx.getString(R.string.alert_no_photo_6h)
        "missing.log_stats.yesterday" -> ctx.getString(R.string.alert_no_stats)
        "missing.log_elec.yesterday" -> ctx.getString(R.string.alert_no_elec_log)
        "system.mqtt.no_photo" -> ctx.getString(R.string.alert_mqtt_no_photo)
        else -> name
    }
}
