package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the stats file from the box off the main thread. */
internal suspend fun fetchStatsFile(api: BoxApi) = withContext(Dispatchers.IO) { api.file("stats") }
