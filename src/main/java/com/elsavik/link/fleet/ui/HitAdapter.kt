/*
 * Lists boxes found by a search, each with its id, its site or a no-site label, its state and a
 * follow button. Follow state comes from the isFollowed callback at bind time. DIFF compares only
 * the boxes, so a row's button changes only when that row is rebound.
 */
package com.elsavik.link.fleet.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.databinding.ItemBoxHitBinding
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.Labels

class HitAdapter(
    private val isFollowed: (FleetBox) -> Boolean,
    private val onFollow: (FleetBox) -> Unit,
) : ListAdapter<FleetBox, HitAdapter.Holder>(DIFF) {

    class Holder(val b: ItemBoxHitBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemBoxHitBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = getItem(position)
        val ctx = h.b.root.context

        h.b.tvTNumber.text = "T-${item.id}"
        /**
         * A site of "North" with state label "Idle" gives "North · Idle"; a null state label is
         * dropped, leaving "North".
         */
        h.b.tvDetail.text = listOfNotNull(
            item.siteName ?: ctx.getString(R.string.fleet_no_site),
            Labels.state(ctx, item.stateEnum),
        ).joinToString(" · ")

        val followed = isFollowed(item)
        // 이미 팔로우한 상자는 버튼을 잠근다.
        h.b.btnFollow.isEnabled = !followed
        h.b.btnFollow.setText(if (followed) R.string.add_already else R.string.add_follow)
        /**
         * Attached even when the box is followed; the disabled button does not deliver the click.
         */
        h.b.btnFollow.setOnClickListener { onFollow(item) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<FleetBox>() {
            override fun areItemsTheSame(a: FleetBox, b: FleetBox) = a.id == b.id
            override fun areContentsTheSame(a: FleetBox, b: FleetBox) = a == b
        }
    }
}
