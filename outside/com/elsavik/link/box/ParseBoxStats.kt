package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.stats.StatsParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Parses the stats file read from the box off the main thread. */
internal suspend fun parseBoxStats(file: BoxApi.BoxFile) = withContext(Dispatchers.IO) { StatsParser.parse(file.text) }
