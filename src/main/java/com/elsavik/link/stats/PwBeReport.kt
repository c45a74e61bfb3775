package com.elsavik.link.stats

/**
 * stateOfCharge and live default to null and may be omitted; a null collectionStatus never counts
 * as offline.
 */
data class PwBeReport(
    val state: String?,
    val collectionStatus: String?,
    val collectionCause: String?,
    val lastSync: String?,
    val batteryVoltage: Double?,
    val currents: Currents?,
    val environment: Environment?,
    val ext: ExtDevice?,
    val stateOfCharge: StateOfCharge? = null,
    val live: Boolean? = null
) {
    /** True when a collection status is known and it is not "ok". */
    val isOffline: Boolean get() = collectionStatus != null && collectionStatus != "ok"
}
