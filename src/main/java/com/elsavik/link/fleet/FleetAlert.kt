/*
 * Holds one box alert; FleetBox ranks by the highest criticality when service and health are both
 * null.
 */
package com.elsavik.link.fleet

data class FleetAlert(
    val code: String,
    val name: String,
    val description: String?,
    val levelType: String?,
    val levelColor: String?,
    val criticality: Int,
    val raisedAt: Long,
    val value: String?,
    val valueMax: String?,
)
