package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.util.AppLog
import java.util.TimeZone
import java.util.concurrent.CancellationException

private suspend fun PhotoViewActivity.pageMore(r: PhotoViewActivity.Companion.Range, page: Int) {
    try {
        val next = PhotoLibrary.since(r.deviceId, r.from, TimeZone.getTimeZone(r.zoneId), page, r.pageSize)
        val known = photos.mapTo(HashSet()) { it.hash }
        if (next.photos.isEmpty()) {
            rangeTotal = photos.size                // the library is fully walked
        } else {
            // Photos already held, matched by hash, are not added a second time.
            photos = photos + next.photos.filter { it.hash !in known }
            rangeNext = page + 1                    // try the next page
        }
        // The shown total never drops below the number of photos already loaded.
        binding.counter.text = "${index + 1} / ${maxOf(rangeTotal, photos.size)}"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLog.w("Gallery", "T-${r.deviceId} page $page unreadable: ${e.javaClass.simpleName}: ${e.message}")
    }
}
