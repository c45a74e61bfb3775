/*
 * Shows up to eight vocabulary commands as rows with a name, an optional summary and a tinted
 * icon, and reports a tapped row's command through onPick. Each submitList replaces the list and
 * redraws every row.
 */
package com.elsavik.link.config.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.config.CommandVocabulary
import com.elsavik.link.databinding.ItemSuggestionBinding

class SuggestionAdapter(
    private val onPick: (CommandVocabulary.Command) -> Unit,
) : RecyclerView.Adapter<SuggestionAdapter.Holder>() {
    private var items: List<CommandVocabulary.Command> = emptyList()

    class Holder(val b: ItemSuggestionBinding) : RecyclerView.ViewHolder(b.root)

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<CommandVocabulary.Command>) {
        // Extra matches are dropped, so twenty completions show only the first eight.
        items = list.take(8)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemSuggestionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val cmd = items[position]
        h.b.tvName.text = cmd.name
        h.b.tvSummary.text = cmd.summary
        // Blank summaries use GONE, so the row reserves no space for them.
        h.b.tvSummary.visibility = if (cmd.summary.isBlank()) View.GONE else View.VISIBLE
        // DISRUPTIVE tints the icon with the warning color; any other impact gets the accent
        // color.
        h.b.icon.setColorFilter(
            ContextCompat.getColor(
                h.b.root.context,
                if (cmd.impact == CommandVocabulary.Impact.DISRUPTIVE) R.color.state_warning else R.color.accent,
            )
        )
        // Reset on every bind so a recycled holder reports the command now at its position.
        h.b.root.setOnClickListener { onPick(cmd) }
    }
}
