package com.elsavik.link.stats

import com.elsavik.link.backend.BackendSession
import com.elsavik.link.stats.StatsRepository.Entry
import com.elsavik.link.stats.StatsRepository.Unauthorized
import com.elsavik.link.stats.StatsRepository.getJson
import com.elsavik.link.stats.StatsRepository.newestFirst
import com.elsavik.link.stats.StatsRepository.select
import com.elsavik.link.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The newest [pageSize] entries from one listing call, with the returned ids
 * checked to come newest first.
 */
private suspend fun recent(deviceId: Int, pageSize: Int, suffix: String): List<Entry> = withContext(Dispatchers.IO) {
  if (!BackendSession.ensureOpen()) throw Unauthorized()
  // One page, with no fileExtension filter, so files of other kinds share it.
  val url = "https://backend.vendor.example/api/secure/log_devices.jsonld?device.id=$deviceId" +
    "&order[dateLog]=desc&order[id]=desc&limit=$pageSize&page=1"
  // The short-timeout client makes a slow backend fail this call quickly.
  val members = getJson(url, quickClient).optJSONArray("hydra:member") ?: JSONArray()
  // Order is only logged, not enforced; members are still selected as returned.
  if (!members.newestFirst()) AppLog.w(
    "Stats", "T-$deviceId: log_devices ids not in descending order \u2014 order[id] not honoured",
  )
  members.select(pageSize, suffix)
}
