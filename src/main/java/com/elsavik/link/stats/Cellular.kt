package com.elsavik.link.stats

/**
 * État cellulaire de la box : état WAN, SIM, opérateur, type de réseau et signal.
 */
data class Cellular(
    val state: String?,
    val stateCause: String?,
    val apn: String?,
    val simState: String?,
    val iccid: String?,
    val operator: String?,
    val forfait: String?,
    val networkType: String? = null,
    val dataState: String? = null,
    val signal: Int? = null,
    val quality: Int? = null
)
