package com.elsavik.link.fleet.ui

import android.view.View
import android.widget.Toast
import com.elsavik.link.R
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.fleet.PhotoRange
import com.elsavik.link.util.AppLog
import java.util.concurrent.CancellationException

internal suspend fun BoxesFragment.loadRange(start: PhotoRange, box: FleetBox, fallback: Boolean, keepPhotoHash: String?) {
    try {
        var current = start
        var window: Pair<Long?, PhotoLibrary.Page>
        // An empty result with fallback allowed retries a wider range; when wider() returns null
        // the last, empty window is kept.
        while (true) {
            val zoneOffset = current.from(System.currentTimeMillis(), zone)
            window = zoneOffset to PhotoLibrary.since(box.id, zoneOffset, zone, 1, 12)
            // The card switched box during the load, so the result is discarded.
            if (openBox?.id != box.id) return

            val page = window.second
            if (page.photos.isNotEmpty() || !fallback) break
            current = current.wider() ?: break
        }

        range = current
        val (zoneOffset, result) = window
        // Page 1 is already loaded, so paging continues from 2.
        ranges[current] = BoxesFragment.RangeState(result.photos, result.total, 2, zoneOffset)
        AppLog.d("Fleet", "${box.tNumber}: ${current.label} · ${result.photos.size} of ${result.total} photo(s) on the first page")
        apply(ranges.getValue(current), keepPhotoHash)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failed range.
        throw e
    } catch (e: Exception) {
        AppLog.w("Fleet", "${box.tNumber}: ${start.label} unreadable: ${e.javaClass.simpleName}: ${e.message}")
        if (photos.isEmpty()) {
            binding.card.tvCaption.text = getString(R.string.boxes_card_range_failed)
        } else {
            // Photos are already shown: report the failure with a toast.
            Toast.makeText(context ?: return, R.string.boxes_card_range_failed, Toast.LENGTH_SHORT).show()
        }
    } finally {
        // The binding can disappear if the fragment was destroyed.
        _binding?.card?.rangeProgress?.visibility = View.GONE
    }
}
