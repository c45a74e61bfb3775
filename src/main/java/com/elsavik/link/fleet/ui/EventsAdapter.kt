/*
 * Feeds the event list: getItemViewType sends Row.Day to view type 0 and every other row to 1,
 * onCreateViewHolder inflates the matching binding, and onBindViewHolder casts the holder back by
 * row kind. Shot rows load their thumbnail through Coil, caption and badge helpers, and report
 * clicks to onOpen. DIFF lets ListAdapter match rows between submitted lists.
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
import com.elsavik.link.databinding.ItemEventDayBinding
import com.elsavik.link.databinding.ItemEventPhotoBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoOriginReader
import com.elsavik.link.recognition.BoxVerdicts

/**
 * Rows for the event feed: a [Row.Day] group header, then [Row.Shot]s.
 *
 * One adapter, two view types.
 */
class EventsAdapter(
    private val onOpen: (FleetPhoto) -> Unit,
) : ListAdapter<Row, RecyclerView.ViewHolder>(DIFF) {

    public override fun getItem(position: Int): Row = super.getItem(position)

    /**
     * Any row that is not a Day gets type 1 and is bound as a shot, so these numbers must stay in
     * step with onCreateViewHolder and the casts below.
     */
    override fun getItemViewType(position: Int) =
        if (getItem(position) is Row.Day) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == 0)
            DayHolder(ItemEventDayBinding.inflate(inf, parent, false))
        else
            ShotHolder(ItemEventPhotoBinding.inflate(inf, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is Row.Day -> (holder as DayHolder).b.apply {
                tvDay.text = row.label
                tvCount.text = row.count.toString()
            }
            is Row.Shot -> (holder as ShotHolder).b.apply {
                // The request is asynchronous: the placeholder shows until the image reaches the
                // target view, and the error drawable replaces it on failure.
                val loader = Coil.imageLoader(photo.context)
                val request = ImageRequest.Builder(photo.context)
                    .data(row.photo.thumbUrl)
                    .target(photo)
                    .apply {
                        crossfade(true)
                        placeholder(R.drawable.bg_thumb)
                        error(R.drawable.ic_broken_image)
                    }
                    .build()
                loader.enqueue(request)
                PhotoOriginReader.bind(
                    caption, row.photo,
                    "T-${row.photo.deviceId} · ${Ago.clock(row.photo.takenAt)}",
                )
                // The badge shows whatever verdict is cached for this hash at bind time.
                VerdictBadge.bind(badge, BoxVerdicts.cached(root.context, row.photo.hash))
                // The listener is set again on every bind so a recycled view opens its current
                // row's photo.
                root.setOnClickListener { onOpen(row.photo) }
            }
        }
    }

    class DayHolder(val b: ItemEventDayBinding) : RecyclerView.ViewHolder(b.root)
    class ShotHolder(val b: ItemEventPhotoBinding) : RecyclerView.ViewHolder(b.root)

    companion object {
        val DIFF: DiffUtil.ItemCallback<Row> = object : DiffUtil.ItemCallback<Row>() {
            // Day headers match by key, shots by photo hash.
            override fun areItemsTheSame(a: Row, b: Row) = when {
                a is Row.Day && b is Row.Day -> a.key == b.key
                // Two shots with the same hash but different captions count as one item, so
                // areContentsTheSame decides whether it rebinds.
                a is Row.Shot && b is Row.Shot -> a.photo.hash == b.photo.hash
                else -> false
            }

            // Uses Row's equals; false for the same item means the row is rebound in place.
            override fun areContentsTheSame(a: Row, b: Row) = a == b
        }
    }
}
