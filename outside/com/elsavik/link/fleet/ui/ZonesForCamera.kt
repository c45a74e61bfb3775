package com.elsavik.link.fleet.ui

import com.elsavik.link.box.BoxConfClient
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.motion.ZoneDocument

private suspend fun zonesForCamera(activity: PhotoViewActivity, photo: FleetPhoto, camera: String): List<List<Pair<Double, Double>>> {
    // A failing config read counts as having no zones rather than as an error.
    val doc = runCatching { BoxConfClient(activity.applicationContext, photo.deviceId).cached() }.getOrNull()
    val raw = doc?.values?.get("motion_zones") ?: return emptyList()
    // Zones saved for a different camera are dropped.
    val zd = ZoneDocument.parse(raw)?.takeIf { it.camera == camera } ?: return emptyList()
    return zd.zones.map { poly -> poly.points.map { it.x to it.y } }
}
