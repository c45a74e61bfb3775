package com.elsavik.link.box.ui

import com.elsavik.link.R
import com.elsavik.link.box.BoxSheetModel
import com.elsavik.link.stats.BoxIdentity

import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(
    private val activity: BoxDetailActivity,
) : FlowCollector<BoxSheetModel.State> {

    override suspend fun emit(value: BoxSheetModel.State) {
        val box = value.box
        // Null parts are dropped, so a lone part shows without the separator.
        activity.binding.tvTitle.text =
            listOfNotNull(value.tNumber, box?.projectLabel).joinToString(" · ")
        // Identity comes from latest plus dailies; the box identity applies only when latest is
        // null.
        activity.identity =
            value.latest?.let { listOf(it) + value.dailies }?.let { BoxIdentity.of(it) }
                ?: box?.identity
        // siteName wins over projectName; site stays null when both are missing.
        activity.site = (box?.siteName ?: box?.projectName)?.let {
            activity.getString(R.string.card_site, it)
        }
        activity.renderSubtitle()
        activity.renderRefresh(value.refresh)
        // The window is re-rendered only while page is -1.
        if (activity.page == -1) activity.renderWindow()
    }
}
