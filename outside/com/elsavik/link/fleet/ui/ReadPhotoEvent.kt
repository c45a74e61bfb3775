package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoEvent

/** Reads the photo's metadata as a [PhotoEvent]; a failure when it can't be fetched or parsed. */
private suspend fun readPhotoEvent(photo: FleetPhoto): Result<PhotoEvent> = runCatching {
    // Callers must check the Result, because nothing thrown here escapes.
    PhotoEvent.fromJpeg(PhotoViewActivity.metadata(photo))
}
