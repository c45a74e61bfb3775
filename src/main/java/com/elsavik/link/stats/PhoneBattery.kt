/*
 * Holds one phone battery reading where any field may be absent.
 */
package com.elsavik.link.stats

data class PhoneBattery(
    val state: String?,
    val level: Int?,
    val health: String?,
    val voltageMv: Int?,
    val temperatureC: Int?
)
