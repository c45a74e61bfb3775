/*
 * Carries operating-system update details as plain strings, any of which may be null.
 */
package com.elsavik.link.stats

data class OsUpdate(
    val product: String?,
    val current: String?,
    val display: String?,
    val android: String?,
    val securityPatch: String?,
    val status: String?,
    val target: String?,
    val transport: String?,
    val lastError: String?
)
