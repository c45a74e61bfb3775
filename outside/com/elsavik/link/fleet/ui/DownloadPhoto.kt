package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.PhotoCdn

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

// 32 MiB
private const val MAX_FETCH_BYTES = 33554432L

// Downloads one photo with a fixed size ceiling and reports progress to the
// caller on the main thread. HTTP and size failures surface as exceptions.
internal suspend fun downloadPhoto(url: String, progress: suspend (Long, Long) -> Unit): ByteArray {
    val request = Request.Builder().url(url).build()
    PhotoCdn.client.newCall(request).execute().use { response ->
        check(response.isSuccessful) { "HTTP ${response.code}" }
        val body = response.body ?: error("Empty photo")
        val length = body.contentLength()
        // contentLength() is -1 when the server sends no length, so this check passes and the loop
        // below enforces the ceiling.
        require(length <= MAX_FETCH_BYTES) { "Photo too large" }
        body.byteStream().use { stream ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            var reported = 0L
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                // Checked before writing, so the buffer never grows past 32 MiB even if the
                // declared length was missing or too small.
                if (total + read > MAX_FETCH_BYTES) {
                    throw IllegalArgumentException("Photo too large")
                }
                out.write(buffer, 0, read)
                total += read
                // Reports at most once per 64 KiB, and the last partial chunk is never reported.
                if (total - reported >= 64 * 1024) {
                    reported = total
                    withContext(Dispatchers.Main) {
                        progress(total, length)
                    }
                }
            }
            return out.toByteArray()
        }
    }
}
