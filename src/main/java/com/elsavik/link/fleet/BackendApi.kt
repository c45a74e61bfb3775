package com.elsavik.link.fleet

import com.elsavik.link.backend.BackendSession
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.endpoint
import com.elsavik.link.util.traced
import java.io.IOException
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct client for the backend REST API. All calls Bearer-authorize via
 * [BackendSession], and a 401 maps to [Unauthorized].
 *
 * Catalogue relation IRIs (`/api/secure/states/4`) are resolved once and cached
 * in memory per process.
 */
object BackendApi {

    /** The backend's address: one setting, `link.backend`, for every caller. */
    internal val BASE get() = endpoint("link.backend", "https://backend.vendor.example")
    internal val API get() = "$BASE/api"
    private const val LOG = "Backend"

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(ResilientDns).traced()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val cache = ConcurrentHashMap<String, JSONObject>()
    /** The catalogues whose entries are cached: states, alert infos and level types. */
    private val CATALOGUES = listOf("/secure/states", "/secure/supervision/alert_infos", "/secure/supervision/level_types")
    @Volatile private var catalogsLoaded = false

    /**
     * Fetch an SMS by id from `/api/secure/sms/{id}.jsonld`. Null on any
     * failure (not found / offline / no session).
     */
    suspend fun sms(id: String): JSONObject? = withContext(Dispatchers.IO) {
        if (!id.all { it.isDigit() }) return@withContext null // keeps the id path-safe
        if (!BackendSession.ensureOpen()) return@withContext null
        runCatching {
            val token = BackendSession.token ?: return@withContext null
            // Derives a client from the shared one, so both use the same connection pool. The
            // 10-second call timeout caps the whole call, on top of the inherited connect and read
            // timeouts.
            client.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
                .newCall(
                    Request.Builder()
                        .url("$API/secure/sms/$id.jsonld")
                        .header("Accept", "application/ld+json")
                        .header("Authorization", "Bearer $token")
                        .build()
                )
                .execute().use { r ->
                    if (r.isSuccessful) JSONObject(r.body?.string() ?: "") else null
                }
        }.onFailure { AppLog.w(LOG, "sms $id: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()
    }

    /** Live state for a set of device ids, in the order of [ids].
     *  [withPhotoFallback] fetches the latest photo from the device's photos
     *  collection when the embedded `lastPhotoBox` yields none. */
    suspend fun fleet(ids: List<Int>, withPhotoFallback: Boolean = false): List<FleetBox> =
        withContext(Dispatchers.IO) {
            if (ids.isEmpty()) return@withContext emptyList()
            // Unlike sms(), a closed session throws instead of yielding null.
            if (!BackendSession.ensureOpen()) throw Unauthorized()
            loadCatalogs()
            val devices = ArrayList<JSONObject>()
            // Every id goes into one repeated `id[]` parameter, and results come back 50 per page.
            val url0 = API.toHttpUrl().newBuilder().addPathSegment("secure").addPathSegment("devices.jsonld")
                .apply { ids.forEach { addQueryParameter("id[]", it.toString()) } }
                .addQueryParameter("limit", "50")
                .build()
            var url: String? = url0.toString()
            while (url != null) {
                val page = getJson(url)
                devices.addAll(members(page))
                // Follow the hydra:next pagination cursor until the last page.
                url = page.optJSONObject("hydra:view")?.optString("hydra:next")
                    ?.takeIf { it.isNotBlank() }?.let { absolute(it) }
            }
            AppLog.d(LOG, "fleet: ${devices.size}/${ids.size} device(s) returned")
            coroutineScope {
                // Boxes map concurrently because each cache miss in rel() blocks on a request. If
                // one mapping throws, coroutineScope cancels the rest and rethrows.
                devices.map { async { toFleetBox(it, withPhotoFallback) } }.map { it.await() }
            }.filterNotNull().sortedBy { ids.indexOf(it.id) }
        }

    /** Photo history of a box, newest first. */
    suspend fun photos(deviceId: Int, limit: Int): List<FleetPhoto> =
        withContext(Dispatchers.IO) {
            if (!BackendSession.ensureOpen()) throw Unauthorized()
            val url = API.toHttpUrl().newBuilder().addPathSegment("secure").addPathSegment("devices")
                .addPathSegment("$deviceId").addPathSegment("photos.jsonld")
                .addQueryParameter("order[siteDate]", "desc")
                .addQueryParameter("limit", "$limit")
                .build().toString()
            // Photos without a hash are dropped.
            members(getJson(url)).mapNotNull { toFleetPhoto(it, deviceId) }
        }

    /** The forfait IRI of a device's assignement, or null when there is none.
     *  `assignement.forfait` is an object or an IRI. */
    suspend fun forfaitIri(deviceId: Int): String? = withContext(Dispatchers.IO) {
        if (!BackendSession.ensureOpen()) return@withContext null
        val d = runCatching {
            getJson("$API/secure/devices/$deviceId.jsonld")
        }.getOrNull() ?: return@withContext null
        val forfait = rel(d, "assignement")?.opt("forfait") ?: return@withContext null
        when (forfait) {
            is JSONObject -> forfait.optString("@id").takeIf { it.isNotBlank() }
            is String -> forfait.takeIf { it.startsWith("/api/") }
            else -> null
        }
    }

    /** Search boxes by numeric id, IMEI, site name or project name. */
    suspend fun search(query: String): List<FleetBox> = withContext(Dispatchers.IO) {
        if (!BackendSession.ensureOpen()) throw Unauthorized()
        loadCatalogs()
        // "T-42" and "t-42" both search for 42.
        val term = query.trim().removePrefix("T-").removePrefix("t-").trim()
        if (term.isEmpty()) return@withContext emptyList()
        val url = API.toHttpUrl().newBuilder().addPathSegment("secure").addPathSegment("devices.jsonld")
            .addQueryParameter("limit", "20").apply {
                if (term.all { it.isDigit() }) {
                    // Digit strings of 14 or more characters are treated as an IMEI, shorter ones
                    // as a numeric device id.
                    if (term.length >= 14) addQueryParameter("imei", term) else addQueryParameter("id", term)
                } else {
                    addQueryParameter("assignement.site.name", term)
                }
            }.build().toString()
        val devices = members(getJson(url)).toMutableList()
        if (!term.all { it.isDigit() }) {
            // Also match by project name; a device found by both lanes is kept once.
            val byProject = API.toHttpUrl().newBuilder().addPathSegment("secure")
                .addPathSegment("devices.jsonld").addQueryParameter("limit", "20")
                .addQueryParameter("assignement.site.project.name", term).build().toString()
            // A failure in this second lane adds nothing; the first lane's results are still
            // returned.
            runCatching { members(getJson(byProject)) }.getOrDefault(emptyList()).forEach { d ->
                if (devices.none { it.optInt("id") == d.optInt("id") }) devices.add(d)
            }
        }
        coroutineScope {
            devices.map { async { toFleetBox(it, false) } }.map { it.await() }
        }.filterNotNull()
    }

    // --- DTO mapping -----------------------------------------------------------

    internal suspend fun toFleetBox(d: JSONObject, withPhotoFallback: Boolean): FleetBox? {
        val id = d.optInt("id", 0)
        // A missing or non-positive id drops the device from the result.
        if (id <= 0) return null

        val slog = rel(d, "stateBoxLog")
        val state = rel(slog, "state")
        val lpb = rel(d, "lastPhotoBox")
        // With no assignement site, the site of the last photo is used.
        val site = rel(rel(d, "assignement"), "site") ?: rel(lpb, "site")
        val proj = rel(site, "project")

        val alerts = jsonArray(d.opt("ongoingAlertBoxes"))
            .mapNotNull { toFleetAlert(it) }
            .sortedByDescending { it.criticality }

        // An embedded photo without a hash maps to null and falls through to the fallback fetch.
        val photo = lpb?.let { toFleetPhoto(it, id) }
            ?: if (withPhotoFallback) {
                // Any failure of the fallback, including a session rejection, only leaves the box
                // without a photo.
                runCatching { photos(id, 1) }
                    .onFailure { AppLog.w(LOG, "T-$id photos: ${it.javaClass.simpleName}: ${it.message}") }
                    .getOrNull()?.firstOrNull()
            } else null
        val command = rel(d, "latestCommand")?.let { lc ->
            val text = lc.optString("smsContent").takeIf { it.isNotBlank() } ?: return@let null
            FleetCommand(
                text.substringBefore(";").trim(),
                lc.optString("status").takeIf { it.isNotBlank() },
                epoch(lc.optString("sentDate")),
            )
        }
        // Log what the backend stored for the latest command.
        command?.let { c ->
            AppLog.d(
                LOG, "T-$id last SMS '${c.text.take(40)}' (${c.text.length} chars stored, " +
                    "ends '${c.text.takeLast(12)}') status=${c.status ?: "?"} sent=${c.sentAt}",
            )
        }
        return FleetBox(
            id = id,
            imei = d.optString("imei").takeIf { it.isNotBlank() },
            siteName = site?.optString("name")?.takeIf { it.isNotBlank() && it != "null" },
            projectName = proj?.optString("name")?.takeIf { it.isNotBlank() },
            projectId = proj?.optInt("id", 0)?.takeIf { it > 0 },
            stateEnum = state?.optString("name")?.takeIf { it.isNotBlank() },
            stateSince = epoch(slog?.optString("dateTime")),
            firmware = d.optString("firmwareVersionLog").takeIf { it.isNotBlank() },
            alerts = alerts,
            lastPhoto = photo,
            lastCommand = command,
        )
    }

    private fun toFleetAlert(item: Any?): FleetAlert? {
        var a = resolveAny(item) ?: return null
        // An AlertCode entry wraps the alert one level deeper: { ..., alert: {...} }
        if (!a.has("code") && !a.has("raisedAt")) a = rel(a, "alert") ?: a
        val code = rel(a, "code")
        val level = rel(a, "level")
        // If `code` does not resolve to an object, the raw field value is used as the code.
        val rawCode = code?.optString("code") ?: a.optString("code")
        return FleetAlert(
            // A blank code falls back to a placeholder.
            code = rawCode.ifBlank { "00.00.00" },
            name = code?.optString("name")?.takeIf { it.isNotBlank() }
                ?: rawCode.ifBlank { "unknown" },
            description = code?.optString("description")?.takeIf { it.isNotBlank() },
            levelType = level?.optString("type")?.takeIf { it.isNotBlank() },
            levelColor = level?.optString("color")?.takeIf { it.isNotBlank() }
                ?.let { if (it.startsWith("#")) it else "#$it" },
            criticality = level?.optInt("criticality", 1) ?: 1,
            raisedAt = epoch(a.optString("raisedAt")),
            value = a.opt("value")?.toString()?.takeIf { it != "null" && it.isNotBlank() },
            valueMax = a.opt("valueMax")?.toString()?.takeIf { it != "null" && it.isNotBlank() },
        )
    }

    internal fun toFleetPhoto(p: JSONObject, deviceId: Int): FleetPhoto? {
        val hash = p.optString("hash").takeIf { it.isNotBlank() } ?: return null
        // Prefer estimatedDate; fall back to siteDate, adding a Zulu suffix to a
        // bare 19-character timestamp.
        val epoch = epoch(p.optString("estimatedDate")).takeIf { it > 0L }
            ?: epoch(p.optString("siteDate").takeIf { it.isNotBlank() }
                ?.let { if (it.length == 19) "${it}Z" else it })
        return FleetPhoto(
            hash = hash,
            deviceId = deviceId,
            takenAt = epoch,
            width = p.optInt("width", 0),
            height = p.optInt("height", 0),
            siteName = rel(p, "site")?.optString("name")?.takeIf { it.isNotBlank() && it != "null" },
            eventType = p.optString("eventType").takeIf { it.isNotBlank() },
            originEvent = p.opt("originEvent")?.takeUnless { it == JSONObject.NULL }?.toString(),
        )
    }

    // --- JSON-LD plumbing ------------------------------------------------------

    /** Warm the catalogue caches once per process. A failed catalogue is only
     *  logged. */
    internal fun loadCatalogs() {
        // Double-checked lock: the volatile flag lets warmed callers skip the monitor. The second
        // check stops two first callers from loading twice.
        if (catalogsLoaded) return
        synchronized(this) {
            if (catalogsLoaded) return
            for (path in CATALOGUES) {
                try {
                    // Only the first page of up to 100 entries is cached. Any IRI not cached here
                    // is fetched one by one by resolve().
                    members(getJson("$API$path.jsonld?limit=100")).forEach { m ->
                        val iri = m.optString("@id").takeIf { it.isNotBlank() } ?: return@forEach
                        cache[iri] = m
                    }
                } catch (e: Unauthorized) {
                    // Rethrown so a lost session reaches the caller instead of being logged as a
                    // missing catalogue.
                    throw e
                } catch (e: CancellationException) {
                    throw e // never swallow coroutine cancellation
                } catch (e: Exception) {
                    AppLog.w(LOG, "catalogue $path unavailable: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            // Set even when a catalogue failed, so a failed catalogue is not retried in this
            // process. Unauthorized escapes before this line, so that case retries on the next
            // call.
            catalogsLoaded = true
            AppLog.d(LOG, "catalogues cached (${cache.size} entries)")
        }
    }

    /** Resolve a relation that may be an embedded object or an `/api/...` IRI. */
    internal fun rel(obj: JSONObject?, key: String): JSONObject? = resolveAny(obj?.opt(key))

    private fun resolveAny(v: Any?): JSONObject? = when (v) {
        is JSONObject -> {
            // Only a catalogue entry is cached, as resolve reads no other IRI from the cache, and
            // only with more than two keys, so a bare reference never shadows the full resource.
            v.optString("@id").takeIf { it.isNotBlank() }?.let { if (v.length() > 2 && isCatalogue(it)) cache[it] = v }
            v
        }
        is String -> if (v.startsWith("/api/")) resolve(v) else null
        else -> null
    }

    private fun resolve(iri: String): JSONObject? {
        // Only catalogue IRIs are served from the cache, and those entries never expire. Two
        // concurrent misses on one IRI may both fetch it, and the last write wins.
        if (isCatalogue(iri)) cache[iri]?.let { return it }
        return try {
            getJson(absolute(iri)).also { if (isCatalogue(iri)) cache[iri] = it }
        } catch (e: Unauthorized) {
            throw e
        } catch (e: CancellationException) {
            throw e // never swallow coroutine cancellation
        } catch (e: Exception) {
            AppLog.w(LOG, "resolve $iri failed: ${e.javaClass.simpleName}: ${e.message}")
            // A failed lookup reads as an absent relation, so the mapped field ends up null.
            null
        }
    }

    private fun isCatalogue(iri: String): Boolean = CATALOGUES.any { iri.startsWith("/api$it/") }

    /** The `hydra:member` array of a collection response, as JSONObjects. */
    internal fun members(page: JSONObject): List<JSONObject> =
        jsonArray(page.opt("hydra:member")).filterIsInstance<JSONObject>()

    private fun jsonArray(v: Any?): List<Any?> = when (v) {
        is JSONArray -> (0 until v.length()).map { v.opt(it) }
        // A single non-array value becomes a one-element list.
        null -> emptyList()
        else -> listOf(v)
    }

    /**
     * Full URLs pass through unchanged; anything else is treated as a path on BASE.
     */
    internal fun absolute(pathOrUrl: String): String =
        if (pathOrUrl.startsWith("http")) pathOrUrl else "$BASE$pathOrUrl"

    internal fun getJson(url: String): JSONObject {
        val token = BackendSession.token ?: throw Unauthorized()
        val response = client.newCall(
            Request.Builder().url(url).get()
                .header("Accept", "application/ld+json")
                .header("Authorization", "Bearer $token")
                .build()
        ).execute()
        response.use {
            // The body is read before the status check because the error branch parses `detail`
            // from it, and the body can only be read once.
            val body = it.body?.string().orEmpty()
            when {
                // Checked before isSuccessful so a 401 becomes Unauthorized, not ApiException.
                it.code == 401 -> throw Unauthorized()
                !it.isSuccessful -> {
                    // Surface the API's own `detail` message instead of a bare status.
                    val detail = runCatching { JSONObject(body).optString("detail") }
                        .getOrNull().orEmpty()
                    throw ApiException(it.code, detail.ifBlank { it.message })
                }
            }
            // A success body that is not JSON throws JSONException, which is not an IOException.
            return JSONObject(body)
        }
    }

    /**
     * Returns 0 for missing, literal "null" or unparsable input, so 0 means unknown time.
     */
    private fun epoch(iso: String?): Long =
        if (iso.isNullOrBlank() || iso == "null") 0L
        else try { OffsetDateTime.parse(iso).toInstant().toEpochMilli() } catch (_: Exception) { 0L }

    /** A backend API call the server rejected. [detail] carries the API's own
     *  `detail` message, or the HTTP status message. */
    class ApiException(val code: Int, val detail: String) : IOException("HTTP $code: $detail")

    /** Raised when the backend rejects the session (401). */
    class Unauthorized : IOException("401 — session rejected by the backend")
}
