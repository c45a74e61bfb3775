package com.elsavik.link.stats

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The most recent parsed stats file, or null when it is missing or cannot
 * be parsed.
 */
suspend fun latest(ctx: Context, deviceId: Int): StatsDocument? = withContext(Dispatchers.IO) {
  // Only the newest file is tried, with no fallback to older ones.
  history(ctx, deviceId, 1).firstOrNull()
}
