/*
 * Holds one Wi-Fi status reading in which every field may be absent.
 */
package com.elsavik.link.stats

data class Wifi(
    val state: String?,
    val ssid: String?,
    val connected: Boolean?,
    val signal: Int?,
    val linkSpeed: Int?
)
