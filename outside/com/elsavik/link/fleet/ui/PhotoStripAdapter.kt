/*
 * Fills a horizontal strip with photo thumbnails, each captioned with how long ago it was taken,
 * and passes a tapped photo to onPhoto. Coil loads the thumbnails asynchronously. DIFF keys rows
 * by photo hash, so list updates animate per photo.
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
import com.elsavik.link.databinding.ItemHomePhotoBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetPhoto

// =============================================================================
// 상자 카드의 가로 사진 스트립 어댑터 - 썸네일과 촬영 시각.
// =============================================================================
class PhotoStripAdapter(
    private val onPhoto: (FleetPhoto) -> Unit,
) : ListAdapter<FleetPhoto, PhotoStripAdapter.Holder>(DIFF) {

    class Holder(val b: ItemHomePhotoBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomePhotoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = getItem(position)
        val photo = h.b.photo
        val loader = Coil.imageLoader(photo.context)
        /**
         * The placeholder shows until the load finishes, and the error drawable replaces it if the
         * URL fails to load.
         */
        val request = ImageRequest.Builder(photo.context)
            .data(item.thumbUrl)
            .target(photo)
            .crossfade(true)
            .placeholder(R.drawable.bg_thumb)
            .error(R.drawable.ic_broken_image)
            .build()
        loader.enqueue(request)
        h.b.caption.text = Ago.text(h.b.root.context, item.takenAt)
        /**
         * Set on every bind so that a recycled row reports the photo it now shows, not an earlier
         * one.
         */
        h.b.root.setOnClickListener { onPhoto(item) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<FleetPhoto>() {
            // Two photos with the same hash count as one item; if another field differs while the
            // hash matches, the row is rebound in place.
            override fun areItemsTheSame(a: FleetPhoto, b: FleetPhoto) = a.hash == b.hash
            override fun areContentsTheSame(a: FleetPhoto, b: FleetPhoto) = a == b
        }
    }
}
