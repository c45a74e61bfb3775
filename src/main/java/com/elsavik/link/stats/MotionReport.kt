/*
 * Holds one motion status snapshot; every field except lastTriggerAt and skips is nullable, and
 * two computed properties derive values from state and skips.
 */
package com.elsavik.link.stats

data class MotionReport(
    val enabled: Boolean?,
    val state: String?,
    val reason: String?,
    val regime: String?,
    val armed: Boolean?,
    val effectivePeriodS: Int?,
    val cycles: Long?,
    val samples: Long?,
    val triggers: Int?,
    val quotaLeft: Int?,
    val referenceValid: Boolean?,
    val referenceAgeS: Long?,
    val lastTriggerAt: Long,
    val detectionsMotion: Int?,
    val detectionsChange: Int?,
    val skips: Map<String, Int>,
    val zonesResetAt: Long? = null,
    val zonesResetCause: String? = null,
    val dailyQuota: Int? = null,
    val day: String? = null
) {
    // Armed, triggered and cooldown all count as an armed state.
    val isArmed: Boolean get() = state == "ARMED" || state == "TRIGGERED" || state == "COOLDOWN"
    /**
     * Totals the counts across all keys of skips, so an empty map gives 0 and {a=2, b=3} gives 5.
     */
    val skipped: Int get() = skips.values.sum()
}
