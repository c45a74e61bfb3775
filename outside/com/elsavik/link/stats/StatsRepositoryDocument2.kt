package com.elsavik.link.stats

import android.content.Context
import com.elsavik.link.stats.StatsRepository.Entry
import com.elsavik.link.stats.StatsRepository.fetch
import com.elsavik.link.util.AppLog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Download and parse one stats file. A malformed body or a network error is
 * logged and yields null.
 */
suspend fun document(ctx: Context, deviceId: Int, entry: Entry): StatsDocument? = withContext(Dispatchers.IO) {
  // Only parse and I/O failures become null; any other exception, cancellation included, reaches
  // the caller.
  try {
    StatsParser.parse(fetch(ctx, deviceId, entry))
  } catch (e: StatsParser.MalformedStatsException) {
    AppLog.w("Stats", "T-$deviceId ${entry.name}: ${e.message}")
    null
  } catch (e: IOException) {
    // The class name is logged too, since an exception message may be null.
    AppLog.w("Stats", "T-$deviceId ${entry.name}: ${e.javaClass.simpleName}: ${e.message}")
    null
  }
}
