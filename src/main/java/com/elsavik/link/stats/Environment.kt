/*
 * Bundles ambient temperature, humidity and pressure; each reading may be null.
 */
package com.elsavik.link.stats

data class Environment(
    val temperatureC: Double?,
    val humidityPercent: Double?,
    val pressureHpa: Double?
)
