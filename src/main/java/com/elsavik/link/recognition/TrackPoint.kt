/*
 * One timed box along a track, time in milliseconds.
 */
package com.elsavik.link.recognition

data class TrackPoint(val tMs: Long, val box: Box)
