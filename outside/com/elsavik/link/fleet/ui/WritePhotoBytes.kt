package com.elsavik.link.fleet.ui

import android.net.Uri

/** Writes the photo bytes to [uri]; throws when no output stream can be opened. */
internal fun writePhotoBytes(activity: PhotoViewActivity, uri: Uri, bytes: ByteArray) {
    // use closes the stream even when write throws.
    activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        ?: throw IllegalStateException("File not accessible")
}
