package com.elsavik.link.fleet

import android.content.Context

/**
 * Photos remembered on the phone across starts, so a box's strip and each camera's newest photo
 * show before the network answers.
 */
object PhotoCache {

    private const val PREFS = "photo_cache"

    fun strip(ctx: Context, id: Int): List<FleetPhoto> =
        FleetPhotoJson.decodeList(prefs(ctx).getString("strip_$id", null))

    fun rememberStrip(ctx: Context, id: Int, photos: List<FleetPhoto>) =
        prefs(ctx).edit().putString("strip_$id", FleetPhotoJson.encodeList(photos)).apply()

    /** The newest photo remembered for camera [camera] of box [id]. */
    fun latest(ctx: Context, id: Int, camera: String): FleetPhoto? =
        FleetPhotoJson.decodeList(prefs(ctx).getString("latest_${id}_$camera", null)).firstOrNull()

    fun rememberLatest(ctx: Context, id: Int, camera: String, photo: FleetPhoto) =
        prefs(ctx).edit().putString("latest_${id}_$camera", FleetPhotoJson.encodeList(listOf(photo))).apply()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
