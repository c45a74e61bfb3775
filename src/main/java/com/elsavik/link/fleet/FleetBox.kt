package com.elsavik.link.fleet

import com.elsavik.link.stats.BoxHealth
import com.elsavik.link.stats.BoxIdentity
import com.elsavik.link.stats.MotionQuota
import com.elsavik.link.stats.ServiceLevel

data class FleetBox(
    val id: Int,
    val imei: String?,
    val siteName: String?,
    val projectName: String?,
    val projectId: Int?,
    val stateEnum: String?,
    val stateSince: Long,
    val firmware: String?,
    val alerts: List<FleetAlert>,
    val lastPhoto: FleetPhoto?,
    val lastCommand: FleetCommand?,
    val health: BoxHealth.Diagnosis? = null,
    val service: ServiceLevel.Assessment? = null,
    val quota: MotionQuota? = null,
    val identity: BoxIdentity? = null,
) {
    /**
     * Built from id alone, e.g. id 42 gives "T-42".
     */
    val tNumber: String get() = "T-$id"

    /**
     * Null when projectId is null; projectId 7 gives "PJ-7".
     */
    val projectLabel: String? get() = projectId?.let { "PJ-$it" }

    /**
     * Service level first, then the health diagnosis, then the highest
     * alert criticality (0 when there are no alerts).
     */
    val criticality: Int
        get() = when {
            // A non-null service decides alone: GREEN yields 0 even with critical alerts or
            // health.
            service != null -> when (service.level) {
                ServiceLevel.Level.RED -> 4
                ServiceLevel.Level.ORANGE -> 3
                ServiceLevel.Level.GREEN -> 0
            }
            // Severities other than CRITICAL and WARNING give 0; alerts are not consulted.
            health != null -> when (health.severity) {
                BoxHealth.Severity.CRITICAL -> 4
                BoxHealth.Severity.WARNING -> 3
                else -> 0
            }
            else -> alerts.maxOfOrNull { it.criticality } ?: 0
        }

    /** Most recent signal we have — the last photo or the last state change. */
    val lastSeen: Long get() = maxOf(lastPhoto?.takenAt ?: 0L, stateSince)
}
