package com.elsavik.link.fleet.ui

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.util.AppLog

/** The 1080p frame's load listener — success logs timing and data source, error falls back to the original. */
internal class PhotoImageListener(
    private val requestedPhoto: FleetPhoto,
    private val activity: PhotoViewActivity,
    activityCopy: PhotoViewActivity,
    private val shownPhoto: FleetPhoto,
    private val startedAt: Long,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    override fun onError(request: ImageRequest, result: ErrorResult) {
        AppLog.w(
            "Gallery",
            "photo ${requestedPhoto.hash.take(8)}: 1080p unavailable " +
                "(${result.throwable.javaClass.simpleName}: ${result.throwable.message}), " +
                "falling back to the original",
        )
        // Fall back only if the requested photo is still the one at the current index, so swiping
        // away never fetches an original nobody sees.
        if (activity.photos.getOrNull(activity.index)?.hash == requestedPhoto.hash) {
            activity.displayOriginal = true
            activity.fetchOriginal()
        }
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Only a successful 1080p load marks the screen as shown; errors and cancels leave the
        // flag untouched.
        activity.screenShown = true
        AppLog.i(
            "Gallery",
            "photo ${shownPhoto.hash.take(8)}: 1080p shown in " +
                "${System.currentTimeMillis() - startedAt} ms (${result.dataSource})",
        )
    }
}
