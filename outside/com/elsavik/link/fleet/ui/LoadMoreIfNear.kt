package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.fleet.PhotoRange
import com.elsavik.link.util.AppLog
import java.util.concurrent.CancellationException

/**
 * Appends one 12-photo page to the open range and mirrors the result into its cached state.
 */
internal suspend fun BoxesFragment.loadMoreIfNear(
    box: FleetBox,
    zoneOffset: Long?,
    requestedPage: Int,
    ranged: PhotoRange,
) {
    try {
        val page = PhotoLibrary.since(box.id, zoneOffset, zone, requestedPage, 12)
        // The card may have closed or moved to another range/box while the
        // page was loading; the page is then dropped.
        if (openBox?.id != box.id || range != ranged) return

        // Deduplicate by hash so overlapping pages never show a photo twice.
        val seen = photos.mapTo(HashSet()) { it.hash }
        val fresh = page.photos.filter { it.hash !in seen }
        // This tests the raw page, not the fresh ones, so a page of only duplicates still advances
        // nextPage.
        if (page.photos.isEmpty()) {
            // An empty page ends the range: settle for what actually arrived.
            rangeTotal = photos.size
        } else {
            photos = photos + fresh
            nextPage = requestedPage + 1
        }
        // Keeps the cached range in step, so switching back resumes here.
        ranges[ranged]?.let {
            it.photos = photos
            it.nextPage = nextPage
            it.total = rangeTotal
        }
        binding.card.tvCounter.text = counterText()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not logged as a read failure.
        throw e
    } catch (e: Exception) {
        AppLog.w("Fleet", "${box.tNumber}: page $requestedPage of ${ranged.label} unreadable: ${e.javaClass.simpleName}: ${e.message}")
    }
}
