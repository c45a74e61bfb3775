package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the box's config off the main thread. */
internal suspend fun fetchConfig(api: BoxApi) = withContext(Dispatchers.IO) { api.config() }
