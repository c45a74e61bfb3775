package com.elsavik.link.stats

import com.elsavik.link.backend.BackendSession
import com.elsavik.link.stats.StatsRepository.Entry
import com.elsavik.link.stats.StatsRepository.Unauthorized
import com.elsavik.link.stats.StatsRepository.list
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The newest [limit] log_device entries listed for a device, narrowed to
 * [suffix]; requires an open backend session.
 */
private suspend fun entries(deviceId: Int, limit: Int, suffix: String): List<Entry> = withContext(Dispatchers.IO) {
  // Checked first so a lapsed session fails as Unauthorized rather than sending an unauthenticated
  // listing request.
  if (!BackendSession.ensureOpen()) throw Unauthorized()
  list(deviceId, limit, suffix)
}
