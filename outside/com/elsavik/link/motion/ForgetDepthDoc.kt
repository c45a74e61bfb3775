package com.elsavik.link.motion

/** Forwards each forget-depth status to the activity's progress. */
internal class ForgetDepthDoc(private val activity: MotionZoneActivity) : (String) -> Unit {
    /**
     * The status text is passed on unchanged.
     */
    override fun invoke(status: String) = activity.progress(status)
}
