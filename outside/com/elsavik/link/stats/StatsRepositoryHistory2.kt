package com.elsavik.link.stats

import android.content.Context
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.stats.StatsRepository.Unauthorized
import com.elsavik.link.stats.StatsRepository.list
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The newest [limit] files, parsed; a file that fails to download or parse is skipped. */
suspend fun history(ctx: Context, deviceId: Int, limit: Int): List<StatsDocument> = withContext(Dispatchers.IO) {
  if (!BackendSession.ensureOpen()) throw Unauthorized()
  // Files are fetched one after another; failures are dropped, so fewer than limit may return.
  list(deviceId, limit).mapNotNull { document(ctx, deviceId, it) }
}
