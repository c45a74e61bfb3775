/*
 * Shows boxes as a RecyclerView grid of header rows and tiles built from a list of Cell values.
 * The ListAdapter diffs each new list with DIFF, which matches headers by label and tiles by box
 * id, and rebinds a cell when it no longer equals its old value. Each tile loads its latest photo
 * thumbnail, shows a star and a selection frame, and passes clicks and long presses to the
 * callbacks together with the tile view.
 */
package com.elsavik.link.fleet.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.elsavik.link.R
import com.elsavik.link.databinding.ItemBoxTileBinding
import com.elsavik.link.databinding.ItemBoxesHeaderBinding
import com.elsavik.link.fleet.FleetBox

class BoxGridAdapter(
    private val starred: (FleetBox) -> Boolean,
    private val onOpen: (FleetBox, View) -> Unit,
    private val onLongPress: (FleetBox, View) -> Unit = { _, _ -> },
) : ListAdapter<Cell, RecyclerView.ViewHolder>(DIFF) {

    // View type 0 means a header and 1 a tile, and onCreateViewHolder relies on the same numbers.
    override fun getItemViewType(position: Int) =
        if (getItem(position) is Cell.Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) HeaderHolder(
            ItemBoxesHeaderBinding.inflate(inflater, parent, false)
        ) else TileHolder(
            ItemBoxTileBinding.inflate(inflater, parent, false).apply {
                tile.clipToOutline = true
            }
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val cell = getItem(position)) {
            is Cell.Header -> (holder as HeaderHolder).b.tvHeader.text = cell.label
            is Cell.Tile -> {
                val b = (holder as TileHolder).b
                val box = cell.box
                b.tvTNumber.text = box.tNumber
                // Corner radius of 8dp in pixels, so a density of 2.0 gives 16px.
                val radiusPx = 8 * b.root.resources.displayMetrics.density
                b.thumb.load(box.lastPhoto?.thumbUrl) {
                    crossfade(true)
                    transformations(RoundedCornersTransformation(radiusPx))
                    placeholder(R.drawable.bg_thumb)
                    error(R.drawable.ic_photo_camera)
                }
                // Star state comes from the callback at bind time, not from the cell, so it
                // changes on screen only when the tile is rebound.
                b.star.isVisible = starred(box)
                b.selectedFrame.isVisible = cell.selected
                b.selectedMark.isVisible = cell.selected
                // Listeners are set again on each bind, so a recycled holder reports its current
                // box.
                b.tile.setOnClickListener { onOpen(box, b.tile) }
                // Returning true consumes the long press, so no click follows it.
                b.tile.setOnLongClickListener { onLongPress(box, b.tile); true }
            }
        }
    }

    class HeaderHolder(val b: ItemBoxesHeaderBinding) :
        RecyclerView.ViewHolder(b.root)

    class TileHolder(val b: ItemBoxTileBinding) :
        RecyclerView.ViewHolder(b.root)

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Cell>() {
            // A header and a tile never count as the same item, so swapping one for the other is a
            // removal plus an insertion.
            override fun areItemsTheSame(oldItem: Cell, newItem: Cell) = when {
                oldItem is Cell.Header && newItem is Cell.Header ->
                    oldItem.label == newItem.label
                oldItem is Cell.Tile && newItem is Cell.Tile ->
                    oldItem.box.id == newItem.box.id
                else -> false
            }

            override fun areContentsTheSame(oldItem: Cell, newItem: Cell) = oldItem == newItem
        }
    }
}
