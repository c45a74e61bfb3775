package com.elsavik.link.fleet

import com.elsavik.link.backend.BackendSession
import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.traced
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads a device's photo library from the backend and turns it into [FleetPhoto]s.
 *
 * `GET /api/secure/devices/{id}/photos.jsonld` is paged (`page` + `limit`) and ordered by
 * `order[siteDate]`; `siteDate[after]` / `siteDate[before]` narrow it to a time window.
 * Each item is identified by its content `hash`.
 */
object PhotoLibrary {

    data class Page(val photos: List<FleetPhoto>, val total: Int, val hasMore: Boolean)

    private val API get() = BackendApi.API
    private const val LOG = "Gallery"
    const val PAGE_SIZE = 60

    /** Thrown when there is no session token or the backend answers 401. */
    class Unauthorized : IOException("401 — session rejected by the backend")

    // Traced client with resilient DNS.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(ResilientDns).traced()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    /** One newest-first page. [pageIndex] is 1-based. */
    suspend fun page(deviceId: Int, pageIndex: Int, size: Int = PAGE_SIZE): Page = withContext(Dispatchers.IO) {
        val url = base(deviceId)
            .addQueryParameter("page", pageIndex.toString())
            .addQueryParameter("limit", size.toString())
            .build().toString()
        read(deviceId, url, size)
    }

    /**
     * Photos whose `siteDate` falls within the local calendar day containing [dayStart], in [zone].
     */
    suspend fun day(deviceId: Int, dayStart: Long, zone: TimeZone, pageIndex: Int = 1, size: Int = PAGE_SIZE): Page =
        withContext(Dispatchers.IO) {
            val (after, before) = dayBounds(dayStart, zone)
            val url = base(deviceId)
                .addQueryParameter("siteDate[after]", iso(after, zone))
                .addQueryParameter("siteDate[before]", iso(before, zone))
                .addQueryParameter("page", pageIndex.toString())
                .addQueryParameter("limit", size.toString())
                .build().toString()
            read(deviceId, url, size)
        }

    /**
     * Photos with `siteDate` after [from] (epoch ms, formatted in [zone]), newest first.
     * With a null [from] there is no time filter.
     */
    suspend fun since(
        deviceId: Int,
        from: Long?,
        zone: TimeZone,
        pageIndex: Int = 1,
        size: Int = PAGE_SIZE,
    ): Page = withContext(Dispatchers.IO) {
        val url = base(deviceId)
            .apply {
                if (from != null) {
                    // Without `from`, this is the same query as page() with a 1-based page index.
                    addQueryParameter("siteDate[after]", iso(from, zone))
                }
            }
            .addQueryParameter("page", pageIndex.toString())
            .addQueryParameter("limit", size.toString())
            .build().toString()
        read(deviceId, url, size)
    }

    /**
     * How many photos the backend has for one local calendar day, in [zone].
     *
     * A `limit=1` query narrowed to [dayBounds] on `siteDate`, reading only the total item count.
     */
    suspend fun countForDay(deviceId: Int, dayStart: Long, zone: TimeZone): Int =
        withContext(Dispatchers.IO) {
            val (after, before) = dayBounds(dayStart, zone)
            val url = base(deviceId)
                .addQueryParameter("siteDate[after]", iso(after, zone))
                .addQueryParameter("siteDate[before]", iso(before, zone))
                .addQueryParameter("limit", "1")
                .build().toString()
            // No page parameter is sent, so only the backend's total matters here.
            read(deviceId, url, 1).total
        }

    /**
     * The newest and oldest photo times in the library, plus how many photos there are.
     *
     * The newest comes from `order[siteDate]=desc`; the oldest is [knownOldest] when given, otherwise
     * the first item of `order[siteDate]=asc`, falling back to the newest. Null for an empty library.
     */
    suspend fun bounds(deviceId: Int, knownOldest: Long? = null): Bounds? = withContext(Dispatchers.IO) {
        val latest = read(
            deviceId,
            base(deviceId).addQueryParameter("limit", "1").build().toString(),
            1,
        )
        // An empty newest-first page means an empty library, so no oldest lookup is made.
        val newest = latest.photos.firstOrNull() ?: return@withContext null
        // Passing knownOldest saves the second, ascending request.
        val oldest = if (knownOldest != null) {
            knownOldest
        } else {
            // This URL is built here rather than from base(), because base() already sends
            // order[siteDate]=desc.
            val ascUrl = "$API/secure/devices/$deviceId/photos.jsonld"
                .toHttpUrl().newBuilder()
                .addQueryParameter("order[siteDate]", "asc")
                .addQueryParameter("limit", "1")
                .build()
            read(deviceId, ascUrl.toString(), 1).photos.firstOrNull()?.takenAt
                ?: newest.takenAt
        }
        // The cover and total both come from the single newest-first request.
        Bounds(newest = newest.takenAt, oldest = oldest, total = latest.total, cover = newest)
    }

    /**
     * A quick read for one day: the item count plus a single cover photo, from one `limit=1` request.
     */
    suspend fun daySummary(deviceId: Int, dayStart: Long, zone: TimeZone): DaySummary =
        withContext(Dispatchers.IO) {
            val (after, before) = dayBounds(dayStart, zone)
            val url = base(deviceId)
                .addQueryParameter("siteDate[after]", iso(after, zone))
                .addQueryParameter("siteDate[before]", iso(before, zone))
                .addQueryParameter("limit", "1")
                .build().toString()
            val read = read(deviceId, url, 1)
            // On an empty day, count is 0 and cover is null.
            DaySummary(dayStart = dayStart, count = read.total, cover = read.photos.firstOrNull())
        }

    data class Bounds(val newest: Long, val oldest: Long, val total: Int, val cover: FleetPhoto)
    data class DaySummary(val dayStart: Long, val count: Int, val cover: FleetPhoto?)

    private fun base(deviceId: Int) = "$API/secure/devices/$deviceId/photos.jsonld"
        .toHttpUrl().newBuilder()
        .addQueryParameter("order[siteDate]", "desc")

    private fun read(deviceId: Int, url: String, size: Int): Page {
        val body = getJson(url)
        val members = body.optJSONArray("hydra:member")
        // Members without a hash are dropped, so photos can be shorter than the returned array. A
        // full backend page with one hashless item then reports hasMore false.
        val photos = (0 until (members?.length() ?: 0)).mapNotNull { members?.optJSONObject(it)?.toPhoto(deviceId) }
        // When hydra:totalItems is absent, total is only the parsed photos on this page, not the
        // library size.
        val total = body.optInt("hydra:totalItems", photos.size)
        // A final page that is exactly full, such as 60 of 60, still reports hasMore. The
        // following page comes back empty with hasMore false. A page the backend cut shorter than
        // asked links its next one.
        val next = body.optJSONObject("hydra:view")?.has("hydra:next") == true
        return Page(photos, total, photos.size >= size || next) // hasMore = a full page came back
    }

    private fun JSONObject.toPhoto(deviceId: Int): FleetPhoto? {
        val hash = optString("hash").takeIf { it.isNotBlank() } ?: return null
        // estimatedDate wins over siteDate. If neither parses, takenAt is 0, the epoch.
        val takenAt = parse(optString("estimatedDate")) ?: parse(optString("siteDate")) ?: 0L
        val site = optJSONObject("site")
        return FleetPhoto(
            hash = hash,
            deviceId = deviceId,
            takenAt = takenAt,
            width = optInt("width", 0),
            height = optInt("height", 0),
            siteName = site?.optString("name")?.takeIf { it.isNotBlank() && it != "null" },
            eventType = optString("eventType").takeIf { it.isNotBlank() && it != "null" },
            originEvent = opt("originEvent")?.takeUnless { it == JSONObject.NULL }?.toString(),
        )
    }

    /** Start of the calendar day containing [instant], in [zone], and one second before the next midnight. */
    fun dayBounds(instant: Long, zone: TimeZone): Pair<Long, Long> {
        val cal = Calendar.getInstance(zone).apply {
            timeInMillis = instant
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val start = cal.timeInMillis
        cal.add(Calendar.DATE, 1)
        // Calendar.add on DATE moves to the next local midnight even on a 23- or 25-hour day. For
        // a day starting at 00:00:00, `before` is 23:59:59 that day, because iso() drops
        // milliseconds and cannot express 23:59:59.999.
        return start to (cal.timeInMillis - 1000) // stop a second short so we don't bleed into the next day
    }

    /** ISO-8601 wall-clock in [zone] — the form the backend's `siteDate[after]`/`[before]` expect. */
    private fun iso(epochMs: Long, zone: TimeZone): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = zone }.format(Date(epochMs))

    private fun parse(iso: String?): Long? {
        // optString yields the text "null" for a JSON null, so that counts as no date.
        if (iso.isNullOrBlank() || iso == "null") return null
        // The offset form is tried first. The fallback form has no offset and is read in the
        // device's default time zone, not the caller's zone.
        return try { OffsetDateTime.parse(iso).toInstant().toEpochMilli() } catch (_: Exception) {
            try { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso)?.time } catch (_: Exception) { null }
        }
    }

    private fun getJson(url: String): JSONObject {
        // Without a token, no request is sent and callers get Unauthorized.
        val token = BackendSession.token ?: throw Unauthorized()
        val req = Request.Builder()
            .url(url).get()
            .header("Accept", "application/ld+json")
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw Unauthorized()
            val raw = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${resp.message}")
            // An empty body on a 2xx makes JSONObject throw JSONException, which is not an
            // IOException.
            return JSONObject(raw)
        }
    }
}
