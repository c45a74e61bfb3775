/*
 * Builds each home card from a Strip: a header with the box number, site and alert flag, plus a
 * nested horizontal photo list. Each holder gets its own PhotoStripAdapter once, in
 * onCreateViewHolder. Every bind only hands that adapter a new photo list, so a recycled card
 * reuses its inner adapter.
 */
package com.elsavik.link.fleet.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.databinding.ItemHomeStripBinding
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetPhoto

/** 홈 탭 카드 어댑터: 상자 헤더 한 줄 + 그 아래 사진 스트립. */
class StripAdapter(
    private val onBox: (FleetBox) -> Unit,
    private val onPhoto: (FleetPhoto) -> Unit,
) : ListAdapter<Strip, StripAdapter.Holder>(DIFF) {

    class Holder(val b: ItemHomeStripBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(
            ItemHomeStripBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
        holder.b.strip.layoutManager = LinearLayoutManager(
            parent.context, RecyclerView.HORIZONTAL, false
        )
        // 카드마다 가로 사진 스트립 어댑터를 한 번만 붙인다.
        holder.b.strip.adapter = PhotoStripAdapter(onPhoto)
        return holder
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val entry = getItem(position)
        val box = entry.box
        val ctx = h.b.root.context

        h.b.tvName.text = box.tNumber
        // Falls back to the project name, then to an empty string when both are null.
        h.b.tvSite.text = box.siteName ?: box.projectName.orEmpty()
        // 경보가 있는 상자는 헤더에 표시한다.
        h.b.alertFlag.isVisible = box.alerts.isNotEmpty()
        // Set even while the flag is hidden; with three alerts, the string gets 3.
        h.b.alertFlag.contentDescription =
            ctx.getString(R.string.home_alerts_count, box.alerts.size)

        h.b.header.setOnClickListener { onBox(box) }

        (h.b.strip.adapter as PhotoStripAdapter).submitList(entry.photos)
        // Exactly one of the strip and the no-photo text is visible for any photo list.
        h.b.strip.isVisible = entry.photos.isNotEmpty()
        h.b.tvNoPhoto.isVisible = entry.photos.isEmpty()
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Strip>() {
            // Cards match by box id, so a box whose photos change is rebound in place rather than
            // removed and reinserted.
            override fun areItemsTheSame(a: Strip, b: Strip) = a.box.id == b.box.id
            override fun areContentsTheSame(a: Strip, b: Strip) = a == b
        }
    }
}
