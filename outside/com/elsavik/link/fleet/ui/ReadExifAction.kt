package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoExif

/** Parses the photo's EXIF for the about view. */
internal class ReadExifAction(private val photo: FleetPhoto) {
    /**
     * Any exception from parsing is returned as a failed Result rather than thrown.
     */
    suspend fun read(): Result<PhotoExif> = runCatching {
        PhotoExif.fromJpeg(PhotoViewActivity.metadata(photo))
    }
}
