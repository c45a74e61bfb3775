package com.elsavik.link.stats

import com.elsavik.link.backend.BackendSession
import com.elsavik.link.stats.StatsRepository.Entry
import com.elsavik.link.stats.StatsRepository.FileCursor
import com.elsavik.link.stats.StatsRepository.FilePage
import com.elsavik.link.stats.StatsRepository.Unauthorized
import com.elsavik.link.stats.StatsRepository.entryOf
import com.elsavik.link.stats.StatsRepository.extensionFilter
import com.elsavik.link.stats.StatsRepository.getJson
import com.elsavik.link.stats.StatsRepository.walk
import com.elsavik.link.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * One page of files of a kind: server-filtered when the listing honours
 * `fileExtension`, otherwise walked from the mixed listing. [keep] selects
 * the entries returned.
 */
private suspend fun filePage(
  suffix: String,
  cursor: FileCursor?,
  deviceId: Int,
  keep: (Entry) -> Boolean = kept,
): FilePage = withContext(Dispatchers.IO) {
  if (!BackendSession.ensureOpen()) throw Unauthorized()
  // For example, ".log" becomes "log"; ".tar.gz" becomes "tar.gz", whose dot skips server
  // filtering.
  val extension = suffix.removePrefix(".")
  // Server filtering is tried only while not known to be ignored, and only from the start or a
  // filtered cursor; a walk cursor keeps walking.
  if (extension.isNotEmpty() && !extension.contains('.') && extensionFilter != false &&
    (cursor == null || cursor.filtered)
  ) {
    val page = cursor?.page ?: 1
    val url = "https://backend.vendor.example/api/secure/log_devices.jsonld?device.id=$deviceId" +
      "&fileExtension=$extension&order[dateLog]=desc&order[id]=desc&limit=20&page=$page"
    val members = getJson(url).optJSONArray("hydra:member") ?: JSONArray()
    val entries = (0 until members.length()).mapNotNull { entryOf(members.optJSONObject(it)) }
    // Honoured only if every name matches; an empty page proves nothing.
    if (entries.isNotEmpty() && entries.all { it.name.endsWith(suffix) }) {
      if (extensionFilter != true) AppLog.i(
        "Stats", "log_devices honours fileExtension \u2014 files are listed by kind on the server",
      )
      extensionFilter = true
      // A full page of 20 may have more. Paging counts raw members, so entries dropped by keep
      // never end it early.
      return@withContext FilePage(
        entries.filter(keep),
        if (members.length() >= 20) FileCursor(true, page + 1) else null,
      )
    }
    // An empty reply with support still unknown falls through to walking.
    if (entries.isNotEmpty()) {
      AppLog.w(
        "Stats",
        "log_devices ignored fileExtension=$extension (got ${entries.first().name}) \u2014 walking the mixed listing",
      )
      extensionFilter = false
    } else if (extensionFilter == true) return@withContext FilePage(emptyList(), null)
  }
  // Resume a walk cursor's page; a filtered cursor restarts at 1.
  val walkFrom = cursor?.takeIf { !it.filtered }?.page ?: 1
  walk(deviceId, suffix, walkFrom, keep)
}
