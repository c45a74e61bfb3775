/*
 * Holds a charge reading in which any field may be null: percent with bounds, mAh figures and
 * anchor details.
 */
package com.elsavik.link.stats

data class StateOfCharge(
    val percent: Double?,
    val minPercent: Double?,
    val maxPercent: Double?,
    val remainingMah: Int?,
    val capacityMah: Int?,
    val capacitySource: String?,
    val anchor: String?,
    val anchorAt: String?,
    val updatedAt: String?,
    val uncountedS: Long?
) {
    /**
     * Matches "ESTIMATE" exactly and case-sensitively, so a null or different anchor gives false.
     */
    val isEstimate: Boolean get() = anchor == "ESTIMATE"
}
