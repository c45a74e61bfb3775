package com.elsavik.link.stats

/** The device location. */
data class Location(val latitude: Double?, val longitude: Double?, val accuracy: Double?, val source: String?)
