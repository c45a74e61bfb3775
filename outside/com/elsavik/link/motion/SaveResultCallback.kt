package com.elsavik.link.motion

/**
 * The result text goes to progress, the same place as SaveProgressCallback.
 */
internal class SaveResultCallback(private val activity: MotionZoneActivity) : (String) -> Unit {
    override fun invoke(text: String): Unit = activity.progress(text)
}
