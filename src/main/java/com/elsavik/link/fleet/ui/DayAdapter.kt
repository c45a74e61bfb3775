/*
 * Shows one day's photos as a RecyclerView list of DayRow items with two view types: hour headers
 * that show a label, and photo cells. Each photo cell loads its thumbnail through Coil, fills its
 * caption through PhotoOriginReader using the row's clock string, and sets its badge from
 * BoxVerdicts.cached keyed by the photo hash. Tapping a cell passes the photo to onPhoto. DIFF
 * matches headers by label and shots by hash, so a newly submitted list updates existing rows in
 * place.
 */
package com.elsavik.link.fleet.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.elsavik.link.R
import com.elsavik.link.databinding.ItemGalleryHeaderBinding
import com.elsavik.link.databinding.ItemGalleryPhotoBinding
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoOriginReader
import com.elsavik.link.recognition.BoxVerdicts

/**
 * The photos of one day, grouped under hour headers; each photo shows its
 * capture origin and its cached verdict badge.
 */
class DayAdapter(private val onPhoto: (FleetPhoto) -> Unit) :
    ListAdapter<DayRow, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Positions at or past itemCount return false instead of calling getItem.
     */
    fun isHeader(position: Int): Boolean = position < itemCount && getItem(position) is DayRow.Hour
    /**
     * onCreateViewHolder picks the holder from this value, and onBindViewHolder casts to that
     * holder by row type, so all three must agree.
     */
    override fun getItemViewType(position: Int): Int = if (getItem(position) is DayRow.Hour) V_HOUR else V_SHOT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == V_HOUR) HourHolder(ItemGalleryHeaderBinding.inflate(inf, parent, false))
        else ShotHolder(ItemGalleryPhotoBinding.inflate(inf, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is DayRow.Hour -> (holder as HourHolder).b.tvHeader.text = row.label
            is DayRow.Shot -> {
                val b = (holder as ShotHolder).b
                val loader = Coil.imageLoader(b.photo.context)
                // Every bind enqueues a fresh request aimed at the view, and bg_thumb stays
                // visible until the image arrives or the error icon replaces it.
                loader.enqueue(
                    ImageRequest.Builder(b.photo.context).data(row.photo.thumbUrl)
                        .target(b.photo).crossfade(false)
                        .placeholder(R.drawable.bg_thumb).error(R.drawable.ic_broken_image)
                        .memoryCachePolicy(CachePolicy.ENABLED).build()
                )

                PhotoOriginReader.bind(b.caption, row.photo, row.clock)
                // The badge is read from the hash-keyed cache each time the row binds; the row's
                // own verdict field is not read here.
                VerdictBadge.bind(b.badge, BoxVerdicts.cached(b.root.context, row.photo.hash))
                // The listener is reset on every bind, so a recycled holder reports the photo it
                // now shows.
                b.root.setOnClickListener { onPhoto(row.photo) }
            }
        }
    }

    class HourHolder(val b: ItemGalleryHeaderBinding) : RecyclerView.ViewHolder(b.root)
    class ShotHolder(val b: ItemGalleryPhotoBinding) : RecyclerView.ViewHolder(b.root)

    companion object {
        private const val V_HOUR = 0
        private const val V_SHOT = 1

        val DIFF = object : DiffUtil.ItemCallback<DayRow>() {
            // Rows of different subclasses never match. Two Shot rows with the same hash but a
            // different clock count as the same item, and areContentsTheSame then reports them as
            // changed, so the row is rebound.
            override fun areItemsTheSame(a: DayRow, b: DayRow): Boolean =
                if (a is DayRow.Hour && b is DayRow.Hour) a.label == b.label
                else if (a is DayRow.Shot && b is DayRow.Shot) a.photo.hash == b.photo.hash
                else false

            // Data-class equality compares every field, which for shots includes clock and
            // verdict.
            override fun areContentsTheSame(a: DayRow, b: DayRow): Boolean = a == b
        }
    }
}
