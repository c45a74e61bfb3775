package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the box's tasks off the main thread. */
internal suspend fun fetchTasks(api: BoxApi) = withContext(Dispatchers.IO) { api.tasks() }
