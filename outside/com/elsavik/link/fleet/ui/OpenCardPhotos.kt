package com.elsavik.link.fleet.ui

import android.content.Context
import com.elsavik.link.R
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetStore

internal suspend fun BoxesFragment.openCardPhotos(ctx: Context, box: FleetBox) {
    val strip = FleetStore.strip(ctx, box.id)
    // The strip applies only while this box's card is open and no range has taken over the photos.
    val stillOpen = openBox?.id == box.id && ranges.isEmpty()
    if (!stillOpen) return
    // Read before photos is replaced.
    val previous = photos.getOrNull(shown)?.hash
    val firstChanged = strip.firstOrNull()?.hash != photos.firstOrNull()?.hash
    photos = strip
    when {
        strip.isEmpty() -> {
            binding.card.tvCaption.text = getString(R.string.boxes_card_no_photo)
            binding.card.tvCounter.text = ""
        }
        // Show the first photo when nothing was shown yet, or when the first photo was shown and
        // it changed.
        previous == null || (shown == 0 && firstChanged) ->
            showPhoto(0)
        else -> {
            // Try to stay on the photo we were looking at.
            val index = strip.indexOfFirst { it.hash == previous }
            shown = if (index >= 0) index else 0
            binding.card.tvCounter.text = counterText()
        }
    }
}
