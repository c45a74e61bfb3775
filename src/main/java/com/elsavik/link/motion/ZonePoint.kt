package com.elsavik.link.motion

/** A zone corner, normalised to [0; 1] relative to the photo. */
data class ZonePoint(val x: Float, val y: Float)
