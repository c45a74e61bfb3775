package com.elsavik.link.stats

import android.content.Context
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.logPoll
import com.elsavik.link.util.traced
import java.io.File
import java.io.IOException
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The files the boxes upload (`.stats` reports, `.conf` snapshots, logs), as the backend lists them
 * in `log_devices` (`hydra:member`, newest first, paged), downloaded with the session's token.
 * A downloaded file never changes, so it is kept in the app's cache.
 */
object StatsRepository {

    private const val LOG = "Stats"

    /** Entries per listing page. */
    private const val PAGE = 20

    /** Listing pages one [walk] reads at most before handing back a cursor. */
    private const val WALK_PAGES = 10

    /** Stats files [dailies] reads at most per daily asked for: a day of hourly instants. */
    private const val SCAN_PER_DAILY = 25

    private val BASE get() = BackendApi.BASE

    /** One file listed for a device. */
    data class Entry(val id: Long, val name: String, val loggedAtMs: Long)

    /** A page of entries, and where the next one starts (null at the end). */
    data class FilePage(val entries: List<Entry>, val next: FileCursor?)

    /** A listing position: a page of the server-filtered listing, or of the mixed one. */
    data class FileCursor(val filtered: Boolean, val page: Int)

    /** Raised when the backend rejects the session (401), or none is open. */
    class Unauthorized : IOException("401 — session rejected by the backend")

    /**
     * Whether the listing honours `fileExtension`: null until a page has shown it, then true or
     * false for the rest of the process.
     */
    @Volatile var extensionFilter: Boolean? = null

    /** Download client: resilient DNS, traced calls. */
    val client: OkHttpClient by lazy {
        // Built on first use; quickClient derives from this, inheriting its DNS and tracing.
        OkHttpClient.Builder().dns(ResilientDns).traced()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    /** Short-timeout variant of [client]. */
    val quickClient: OkHttpClient by lazy {
        // newBuilder keeps the base client's DNS, tracing, pool and dispatcher.
        client.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build()
    }

    /** Keeps every entry. */
    internal val kept = { _: Entry -> true }

    /** Matches any stats file. */
    internal val anyStats: (StatsDocument) -> Boolean = { true }

    /** Matches every stats file but the daily ones. */
    internal val notDaily: (StatsDocument) -> Boolean = { !it.isDaily }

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
            AppLog.w(LOG, "T-$deviceId ${entry.name}: ${e.message}")
            null
        } catch (e: IOException) {
            // The class name is logged too, since an exception message may be null.
            AppLog.w(LOG, "T-$deviceId ${entry.name}: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * The newest [limit] log_device entries listed for a device, narrowed to
     * [suffix]; requires an open backend session.
     */
    suspend fun entries(deviceId: Int, limit: Int, suffix: String): List<Entry> = withContext(Dispatchers.IO) {
        // Checked first so a lapsed session fails as Unauthorized rather than sending an unauthenticated
        // listing request.
        if (!BackendSession.ensureOpen()) throw Unauthorized()
        list(deviceId, limit, suffix)
    }

    /**
     * The newest [pageSize] entries from one listing call, with the returned ids
     * checked to come newest first.
     */
    suspend fun recent(deviceId: Int, suffix: String, pageSize: Int = PAGE): List<Entry> = withContext(Dispatchers.IO) {
        if (!BackendSession.ensureOpen()) throw Unauthorized()
        // One page, with no fileExtension filter, so files of other kinds share it.
        val url = "$BASE/api/secure/log_devices.jsonld?device.id=$deviceId" +
            "&order[dateLog]=desc&order[id]=desc&limit=$pageSize&page=1"
        // The short-timeout client makes a slow backend fail this call quickly.
        val members = getJson(url, quickClient).optJSONArray("hydra:member") ?: JSONArray()
        // Order is only logged, not enforced; members are still selected as returned.
        if (!members.newestFirst()) AppLog.w(
            LOG, "T-$deviceId: log_devices ids not in descending order \u2014 order[id] not honoured",
        )
        members.select(pageSize, suffix)
    }

    /**
     * One page of files of a kind: server-filtered when the listing honours
     * `fileExtension`, otherwise walked from the mixed listing. [keep] selects
     * the entries returned.
     */
    suspend fun filePage(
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
            val url = "$BASE/api/secure/log_devices.jsonld?device.id=$deviceId" +
                "&fileExtension=$extension&order[dateLog]=desc&order[id]=desc&limit=$PAGE&page=$page"
            val members = getJson(url).optJSONArray("hydra:member") ?: JSONArray()
            val entries = (0 until members.length()).mapNotNull { entryOf(members.optJSONObject(it)) }
            // Honoured only if every name matches; an empty page proves nothing.
            if (entries.isNotEmpty() && entries.all { it.name.endsWith(suffix) }) {
                if (extensionFilter != true) AppLog.i(
                    LOG, "log_devices honours fileExtension \u2014 files are listed by kind on the server",
                )
                extensionFilter = true
                // A full page may have more. Paging counts raw members, so entries dropped by keep
                // never end it early.
                return@withContext FilePage(
                    entries.filter(keep),
                    if (members.length() >= PAGE) FileCursor(true, page + 1) else null,
                )
            }
            // An empty reply with support still unknown falls through to walking.
            if (entries.isNotEmpty()) {
                AppLog.w(
                    LOG,
                    "log_devices ignored fileExtension=$extension (got ${entries.first().name}) \u2014 walking the mixed listing",
                )
                extensionFilter = false
            } else if (extensionFilter == true) return@withContext FilePage(emptyList(), null)
        }
        // Resume a walk cursor's page; a filtered cursor restarts at 1.
        val walkFrom = cursor?.takeIf { !it.filtered }?.page ?: 1
        walk(deviceId, suffix, walkFrom, keep)
    }

    /** The newest [limit] files, parsed; a file that fails to download or parse is skipped. */
    suspend fun history(ctx: Context, deviceId: Int, limit: Int): List<StatsDocument> = withContext(Dispatchers.IO) {
        if (!BackendSession.ensureOpen()) throw Unauthorized()
        // Files are fetched one after another; failures are dropped, so fewer than limit may return.
        list(deviceId, limit).mapNotNull { document(ctx, deviceId, it) }
    }

    /**
     * The most recent parsed stats file, or null when it is missing or cannot
     * be parsed.
     */
    suspend fun latest(ctx: Context, deviceId: Int): StatsDocument? = withContext(Dispatchers.IO) {
        // Only the newest file is tried, with no fallback to older ones.
        history(ctx, deviceId, 1).firstOrNull()
    }

    /**
     * The newest [count] daily reports, newest first. Only a parsed file tells a daily from an
     * instant, so at most [SCAN_PER_DAILY] stats files per daily are read.
     */
    suspend fun dailies(ctx: Context, deviceId: Int, count: Int): List<StatsDocument> = withContext(Dispatchers.IO) {
        val found = mutableListOf<StatsDocument>()
        var scanned = 0
        var cursor: FileCursor? = null
        do {
            val page = filePage(".stats", cursor, deviceId)
            for (entry in page.entries) {
                if (found.size >= count || scanned >= count * SCAN_PER_DAILY) break
                scanned++
                document(ctx, deviceId, entry)?.takeIf { it.isDaily }?.let { found += it }
            }
            cursor = page.next
        } while (cursor != null && found.size < count && scanned < count * SCAN_PER_DAILY)
        found
    }

    /**
     * Waits for a stats file logged since [sinceMs] (a minute of clock skew allowed) that [until]
     * accepts, listing every [pollMs]; [onPoll] gets the time waited after each poll that found
     * none. Null once [timeoutMs] has passed, or at once when the backend rejects the session.
     */
    suspend fun awaitStats(
        ctx: Context,
        deviceId: Int,
        sinceMs: Long,
        timeoutMs: Long,
        pollMs: Long,
        until: (StatsDocument) -> Boolean = anyStats,
        onPoll: (elapsedMs: Long) -> Unit = {},
    ): StatsDocument? {
        val started = System.currentTimeMillis()
        val seen = mutableSetOf<String>()
        var polls = 0
        while (true) {
            delay(pollMs)
            val expired = System.currentTimeMillis() - started >= timeoutMs
            polls++
            val pollStart = System.currentTimeMillis()
            val listed = try {
                recent(deviceId, ".stats")
            } catch (e: Unauthorized) {
                // Without a session no report can be listed, so the wait ends here.
                AppLog.w(LOG, "T-$deviceId poll $polls: session rejected, waiting stops")
                return null
            } catch (e: IOException) {
                AppLog.w(LOG, "T-$deviceId poll $polls: ${e.javaClass.simpleName}: ${e.message}")
                emptyList()
            }
            val fresh = listed.filter { it.loggedAtMs >= sinceMs - 60_000 && it.name !in seen }
            logPoll(LOG, "T-$deviceId", polls, pollStart, started, "${listed.size} .stats listed, ${fresh.size} since $sinceMs")
            // Oldest first: the report that came first is the one awaited, so a daily sent right
            // after it does not hide it.
            for (entry in fresh.asReversed()) {
                // A file that cannot be read is tried again on the next poll.
                val doc = document(ctx, deviceId, entry) ?: continue
                if (until(doc)) return doc
                seen += entry.name
            }
            if (expired) return null
            onPoll(System.currentTimeMillis() - started)
        }
    }

    /** The body of one file as text; [quick] uses the short-timeout client. */
    suspend fun text(ctx: Context, deviceId: Int, entry: Entry, quick: Boolean = false): String = withContext(Dispatchers.IO) {
        if (!BackendSession.ensureOpen()) throw Unauthorized()
        fetch(ctx, deviceId, entry, if (quick) quickClient else client)
    }

    /** The body of one file: from the cache, else downloaded (and then kept). */
    internal fun fetch(ctx: Context, deviceId: Int, entry: Entry, client: OkHttpClient = this.client): String {
        val cached = File(ctx.cacheDir, "logs/$deviceId/${entry.id}-${entry.name.replace('/', '_')}")
        if (cached.isFile) return cached.readText()
        val token = BackendSession.token ?: throw Unauthorized()
        val request = Request.Builder().url("$BASE/api/secure/log_devices/${entry.id}/download")
            .header("Authorization", "Bearer $token").build()
        val text = client.newCall(request).execute().use {
            if (it.code == 401) throw Unauthorized()
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for ${entry.name}")
            it.body?.string().orEmpty()
        }
        cached.parentFile?.mkdirs()
        cached.writeText(text)
        return text
    }

    /** GET of a listing, with the session's token; 401 is [Unauthorized]. */
    internal fun getJson(url: String, client: OkHttpClient = this.client): JSONObject {
        val token = BackendSession.token ?: throw Unauthorized()
        client.newCall(
            Request.Builder().url(url).get()
                .header("Accept", "application/ld+json")
                .header("Authorization", "Bearer $token")
                .build()
        ).execute().use {
            val body = it.body?.string().orEmpty()
            if (it.code == 401) throw Unauthorized()
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} listing log_devices")
            return JSONObject(body)
        }
    }

    /** One listing member, or null when it lacks an id or a file name. */
    internal fun entryOf(o: JSONObject?): Entry? {
        val id = o?.optLong("id", 0L)?.takeIf { it > 0 } ?: return null
        val name = o.optString("fileName").takeIf { it.isNotBlank() && it != "null" } ?: return null
        val logged = runCatching { OffsetDateTime.parse(o.optString("dateLog")).toInstant().toEpochMilli() }.getOrDefault(0L)
        return Entry(id, name, logged)
    }

    /**
     * Pages of the mixed listing from [fromPage] on, until one holds entries of [suffix] that [keep]
     * takes, the listing ends, or [WALK_PAGES] pages were read.
     */
    internal fun walk(deviceId: Int, suffix: String, fromPage: Int, keep: (Entry) -> Boolean): FilePage {
        var page = fromPage
        while (true) {
            val url = "$BASE/api/secure/log_devices.jsonld?device.id=$deviceId" +
                "&order[dateLog]=desc&order[id]=desc&limit=$PAGE&page=$page"
            val members = getJson(url).optJSONArray("hydra:member") ?: JSONArray()
            val found = members.select(PAGE, suffix).filter(keep)
            val more = members.length() >= PAGE
            if (found.isNotEmpty() || !more || page - fromPage + 1 >= WALK_PAGES) {
                return FilePage(found, if (more) FileCursor(false, page + 1) else null)
            }
            page++
        }
    }

    /** The newest [limit] entries of [suffix], walking as many pages as it takes. */
    internal suspend fun list(deviceId: Int, limit: Int, suffix: String = ".stats"): List<Entry> {
        val out = mutableListOf<Entry>()
        var cursor: FileCursor? = null
        do {
            val page = filePage(suffix, cursor, deviceId)
            out += page.entries
            cursor = page.next
        } while (cursor != null && out.size < limit)
        return out.take(limit)
    }

    /** Whether the members' ids descend, as `order[id]=desc` asks. */
    internal fun JSONArray.newestFirst(): Boolean =
        (1 until length()).all { (optJSONObject(it - 1)?.optLong("id") ?: 0L) >= (optJSONObject(it)?.optLong("id") ?: 0L) }

    /** The first [limit] members whose file name ends with [suffix]. */
    internal fun JSONArray.select(limit: Int, suffix: String): List<Entry> =
        (0 until length()).mapNotNull { entryOf(optJSONObject(it)) }.filter { it.name.endsWith(suffix) }.take(limit)
}
