/*
 * Describes one event group; every field, count included, may be null.
 */
package com.elsavik.link.stats

data class EventGroup(
    val level: String?, val count: Int?, val component: String?,
    val operation: String?, val message: String?, val exception: String?,
    val firstSeen: String?, val lastSeen: String?
)
