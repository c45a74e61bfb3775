package com.elsavik.link.motion

/** Forwards each save status to the activity's progress. */
internal class SaveProgressCallback(private val activity: MotionZoneActivity) : (String) -> Unit {
    /**
     * This shares its target with SaveResultCallback: activity.progress.
     */
    override fun invoke(status: String): Unit = activity.progress(status)
}
