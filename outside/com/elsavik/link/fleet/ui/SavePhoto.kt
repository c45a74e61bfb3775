package com.elsavik.link.fleet.ui

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the photo bytes to [uri] on the IO dispatcher and reports the outcome to the user. */
private suspend fun savePhoto(activity: PhotoViewActivity, uri: Uri, bytes: ByteArray) {
    try {
        // The file write runs off the main thread; the toast and text updates run back on the
        // caller's context.
        withContext(Dispatchers.IO) { writePhotoBytes(activity, uri, bytes) }
        // Reached only after the write succeeded.
        Toast.makeText(activity, "Photo saved", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        activity.binding.cause.text = "Save failed: ${e.message}"
    }
}
