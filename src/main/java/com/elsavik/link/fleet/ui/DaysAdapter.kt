/*
 * Shows one row per GalleryActivity.DayBucket, with the bucket's start time formatted in the given
 * zone, a status line derived from its count, and its cover thumbnail. The count selects the
 * status text: a negative count means loading, zero means no photos, and any other value shows the
 * number. Days with a count of exactly zero are dimmed and do not respond to taps. DIFF treats
 * buckets as the same item by start time and rebinds a row when its count or cover hash changes.
 */
package com.elsavik.link.fleet.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.elsavik.link.R
import com.elsavik.link.databinding.ItemGalleryDayBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The days list: one row per day, with its photo count and cover; empty days are dimmed and disabled. */
class DaysAdapter(
    private val zone: TimeZone,
    private val onDay: (GalleryActivity.DayBucket) -> Unit
) : ListAdapter<GalleryActivity.DayBucket, DaysAdapter.Holder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemGalleryDayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val day = getItem(position)
        val ctx = h.b.root.context
        // A new formatter is built on every bind, pinned to English and to the adapter's zone
        // rather than the device default, and gives the weekday name, the day number and the full
        // month name.
        val fmt = SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).apply { timeZone = zone }
        h.b.tvDay.text = fmt.format(Date(day.start)).replaceFirstChar { it.uppercase() }
        // A count of 7 uses gallery_day_photos with 7 as its format argument.
        h.b.tvRange.text = when {
            day.count < 0 -> ctx.getString(R.string.gallery_day_loading)
            day.count == 0 -> ctx.getString(R.string.gallery_day_none)
            else -> ctx.getString(R.string.gallery_day_photos, day.count)
        }
        // Placeholder and error both use bg_thumb, so a missing cover, a failed load and a load in
        // progress all look the same.
        val thumb = day.cover?.thumbUrl
        Coil.imageLoader(h.b.cover.context).enqueue(
            ImageRequest.Builder(h.b.cover.context).data(thumb).target(h.b.cover)
                .crossfade(true).placeholder(R.drawable.bg_thumb).error(R.drawable.bg_thumb).build()
        )
        // Only a count of exactly zero dims the row; a loading row (negative count) stays at full
        // opacity, enabled and clickable.
        h.b.root.alpha = if (day.count == 0) 0.45f else 1f
        h.b.root.isEnabled = day.count != 0
        // The click handler checks the count again, so a zero-count day never reaches onDay.
        h.b.root.setOnClickListener { if (day.count != 0) onDay(day) }
    }

    class Holder(val b: ItemGalleryDayBinding) : RecyclerView.ViewHolder(b.root)

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<GalleryActivity.DayBucket>() {
            override fun areItemsTheSame(a: GalleryActivity.DayBucket, b: GalleryActivity.DayBucket) = a.start == b.start
            // Only start, count and cover hash are compared, so a count going from -1 to 5
            // triggers a rebind.
            override fun areContentsTheSame(a: GalleryActivity.DayBucket, b: GalleryActivity.DayBucket) =
                a.start == b.start && a.count == b.count && a.cover?.hash == b.cover?.hash
        }
    }
}
