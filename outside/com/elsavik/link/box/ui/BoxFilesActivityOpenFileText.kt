package com.elsavik.link.box.ui

import com.elsavik.link.stats.StatsRepository

/**
 * Reads the entry's text for this activity's deviceId; a null result is returned as is.
 */
internal suspend fun BoxFilesActivity.openFileText(entry: StatsRepository.Entry): String? = StatsRepository.text(this, deviceId, entry)
