package com.elsavik.link.motion

/**
 * Each text goes directly into tvStatus rather than through progress.
 */
internal class RefreshPhotoFresh(private val activity: MotionZoneActivity) : (String) -> Unit {
    override fun invoke(text: String) { activity.binding.tvStatus.text = text }
}
