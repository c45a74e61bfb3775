package com.elsavik.link.box.ui

import com.elsavik.link.stats.StatsRepository

/**
 * Entry filter that defers to the activity's belongs check for each entry.
 */
internal class BoxFilesActivityFetchPageBelongs(private val activity: BoxFilesActivity) : (StatsRepository.Entry) -> Boolean {
    override fun invoke(entry: StatsRepository.Entry): Boolean = activity.belongs(entry)
}
