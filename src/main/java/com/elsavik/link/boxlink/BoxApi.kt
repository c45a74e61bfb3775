/*
 * Wraps the box's HTTP API under /api/v1 in one blocking method per endpoint, and every method
 * funnels into request, which applies a route guard, attaches the Bearer token, picks the
 * transport and logs the timing. JSON endpoints go through requestJson, which checks the status
 * with failOnError and parses the body, reading a blank body as an empty object. Binary endpoints
 * (images, frames, files) read the Raw response directly and decide for themselves what 204, 404
 * or an empty body means. auth must succeed first: it stores token, username and boxIdentity, and
 * until then every authenticated call fails with a 401 no_session ApiException. A connection
 * failure on the session's own client, or a 401 answer to it, closes the BoxSession.
 */
package com.elsavik.link.boxlink

import android.net.Network
import android.util.Base64
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.traced
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the box HTTP API. Every authenticated request carries the session token as
 * Bearer authorization, and a rejected session (401) closes the whole [BoxSession] when this
 * client is the session's one.
 *
 * There are two transport paths:
 *   - with a [network]: its own [HttpURLConnection] opened on that network.
 *   - without one: the default process network with OkHttp.
 */
class BoxApi(
    val host: String,
    val port: Int = DEFAULT_PORT,
    private val network: Network? = null,
) {

    /**
     * Extends IOException, so request's catch also sees it. The message appends the detail in
     * parentheses only when it is non-null; for example, code 409, error "conflict" and detail
     * "revision" give "HTTP 409: conflict (revision)".
     */
    class ApiException(
        val code: Int,
        val error: String,
        val detail: String? = null,
    ) : IOException("HTTP $code: $error" + (if (detail == null) "" else " ($detail)"))

    /**
     * Used only when network is null. Its 4 s connect and 60 s read timeouts match the values set
     * by hand in requestViaNetwork, so both paths give up at the same points.
     */
    private val client = OkHttpClient.Builder()
        .traced()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Server-issued session token; null until [auth] has succeeded. */
    @Volatile var token: String? = null
        private set

    /** User name reported by [auth]. */
    @Volatile var username: String? = null
        private set

    /** Box identity card from the [auth] response (`tNumber`, `appVersion`…). */
    @Volatile var boxIdentity: JSONObject = JSONObject()
        /**
         * Falls back to an empty object when the auth response has no "box" field, so readers
         * never see null.
         */
        private set

    private fun url(path: String) = "http://$host:$port/api/v1$path"

    // ---- authentication (POST /auth, unauthenticated) ----

    fun auth(credential: BoxCredential): JSONObject {
        AppLog.i(LOG, "auth on $host:$port with the $credential (${if (network != null) "hotspot/HttpURLConnection" else "direct/OkHttp"})")
        // Each credential kind produces a differently shaped body; Badge byte arrays are
        // Base64-encoded with NO_WRAP, so the JSON strings carry no line breaks.
        val body = when (credential) {
            is BoxCredential.Ticket -> JSONObject().put("ticket", credential.value)
            is BoxCredential.Account -> JSONObject().put("token", credential.token)
            is BoxCredential.Badge -> JSONObject()
                .put("uid", Base64.encodeToString(credential.uid, Base64.NO_WRAP))
                .put("blob", Base64.encodeToString(credential.blob, Base64.NO_WRAP))
        }
        // Unauthenticated because no token exists yet, and "/auth" matches none of the guarded
        // route prefixes in request.
        val json = requestJson("POST", "/auth", body, authenticated = false)
        // getString throws a JSONException when "token" is missing, which aborts before username
        // and boxIdentity are assigned, so the earlier session state is left as it was.
        token = json.getString("token")
        // optString yields "" when the field is absent, so after a successful auth username is an
        // empty string, never null.
        username = json.optString("username")
        boxIdentity = json.optJSONObject("box") ?: JSONObject()
        AppLog.i(LOG, "auth ok: user '${username}' (${json.optString("via").ifBlank { "?" }}), " +
            "box ${boxIdentity.optString("tNumber").ifBlank { "?" }} " +
            "(app ${boxIdentity.optString("appVersion").ifBlank { "?" }})")
        return json
    }

    // ---- status & configuration, /config (JSON) ----

    /** GET /status — box state. */
    fun status(): JSONObject = requestJson("GET", "/status")

    /** GET /config — configuration catalog. */
    fun config(): JSONObject = requestJson("GET", "/config")

    /**
     * PUT /config — one key ({"key", "value"}). Errors surface as [ApiException].
     */
    fun setConfig(key: String, value: String): JSONObject {
        // "/config" is a guarded route, so outside offline configuration mode this throws
        // IllegalStateException before any network I/O.
        AppLog.i(LOG, "set conf $key = '$value'")
        return requestJson("PUT", "/config", JSONObject().put("key", key).put("value", value))
    }

    // ---- motion detection, /motion/* (JSON) ----

    /** GET /motion/capabilities. */
    fun motionCapabilities(): JSONObject = requestJson("GET", "/motion/capabilities")

    /** GET /motion/zones — the zone document. */
    fun motionZones(): JSONObject = requestJson("GET", "/motion/zones")

    /** POST /motion/reference-photo — reference photo capture request. */
    fun motionReferencePhoto(): JSONObject =
        requestJson("POST", "/motion/reference-photo", JSONObject())

    /** GET /motion/reference-photo/{id} — the reference image bytes; [id] must be a 36-character id. */
    fun motionReferenceImage(id: String): ByteArray {
        // The whole id must be exactly 36 lowercase hex digits or hyphens; anything else throws
        // IllegalArgumentException before a request is made, and no slash or query text can reach
        // the path.
        require(Regex("[a-f0-9-]{36}").matches(id))
        // The body bytes are returned unparsed, after failOnError has accepted the status.
        val response = request("GET", "/motion/reference-photo/$id", null, authenticated = true)
        failOnError(response)
        return response.body
    }

    /**
     * PUT /motion/zones — saves [document], guarded by [expectedRevision].
     */
    fun motionSaveZones(document: JSONObject, expectedRevision: Int): JSONObject =
        requestJson("PUT", "/motion/zones",
            JSONObject().put("document", document).put("expectedRevision", expectedRevision))

    /** GET /motion/status. */
    fun motionStatus(): JSONObject = requestJson("GET", "/motion/status")

    /** POST /motion/arm|disarm. */
    fun motionArm(armed: Boolean): JSONObject =
        requestJson("POST", if (armed) "/motion/arm" else "/motion/disarm", JSONObject())

    /** POST /motion/test. */
    fun motionTest(): JSONObject = requestJson("POST", "/motion/test", JSONObject())

    /** PUT /motion/config — {"values": [values]}. */
    fun motionConfigure(values: JSONObject): JSONObject =
        requestJson("PUT", "/motion/config", JSONObject().put("values", values))

    /** GET /motion/schedule. */
    fun motionSchedule(): JSONObject = requestJson("GET", "/motion/schedule")

    /**
     * PUT /motion/schedule — {lines, expectedCrontab}.
     */
    fun motionSchedule(lines: org.json.JSONArray, expectedCrontab: String): JSONObject =
        requestJson("PUT", "/motion/schedule",
            JSONObject().put("lines", lines).put("expectedCrontab", expectedCrontab))

    /**
     * GET /motion/frame — the current motion frame; null on 204.
     */
    fun motionFrame(): ByteArray? {
        val response = request("GET", "/motion/frame", null, authenticated = true)
        // Checked before failOnError: 204 falls inside the accepted 2xx range anyway, and this
        // maps "no frame yet" to null instead of an empty array.
        if (response.code == 204) return null
        failOnError(response)
        return response.body
    }

    // ---- tasks & freeform command, /tasks + /command (JSON) ----

    /** GET /tasks. */
    fun tasks(): JSONObject = requestJson("GET", "/tasks")

    /**
     * POST /command — one freeform command string.
     */
    fun sendCommand(command: String): JSONObject {
        AppLog.i(LOG, "command '$command'")
        return requestJson("POST", "/command", JSONObject().put("command", command))
    }

    /** GET /commands — the `commands` array. */
    fun commands(): org.json.JSONArray =
        requestJson("GET", "/commands").getJSONArray("commands")

    // ---- framing, /framing/* (JPEG + X-* headers) ----

    /** POST /framing/start|stop. */
    fun framingStart(): JSONObject = requestJson("POST", "/framing/start", JSONObject())
    /**
     * Apart from /framing/capture, the framing routes bypass the offline-mode guard in request.
     */
    fun framingStop(): JSONObject = requestJson("POST", "/framing/stop", JSONObject())

    /** GET /framing/frame — JPEG + posture headers; null on 204 or an empty body. */
    fun framingFrame(): Frame? {
        // quiet suppresses the per-call debug log for this polled endpoint on success; non-2xx
        // answers are still logged.
        val response = request("GET", "/framing/frame", null, authenticated = true, quiet = true)
        if (response.code == 204) return null
        failOnError(response)
        // A successful answer with no bytes also yields null rather than an empty JPEG.
        if (response.body.isEmpty()) return null
        // Missing or non-numeric headers become 0; for example, "X-Pitch: -12" gives pitchDeg -12
        // and "X-Pitch: abc" gives 0.
        return Frame(
            jpeg = response.body,
            seq = response.header("X-Frame-Seq")?.toLongOrNull() ?: 0L,
            pitchDeg = response.header("X-Pitch")?.toIntOrNull() ?: 0,
            rollDeg = response.header("X-Roll")?.toIntOrNull() ?: 0,
            rotationDeg = response.header("X-Rotation")?.toIntOrNull() ?: 0,
        )
    }

    /** POST /framing/capture — blocking. */
    fun framingCapture(): JSONObject {
        // The 60 s read timeout on both transports leaves room for the box-side wait logged here.
        AppLog.i(LOG, "framing capture requested (blocks up to 45 s box-side)")
        return requestJson("POST", "/framing/capture", JSONObject())
    }

    /** POST /session/close. */
    fun closeSession(): JSONObject {
        AppLog.i(LOG, "closing the box session (admin session + hotspot off)")
        return requestJson("POST", "/session/close", JSONObject())
    }

    /** GET /files/{kind} — (name, text); the name falls back to `{kind}.txt`. */
    fun file(kind: String): BoxFile {
        // "/files/" is not a guarded prefix, so this works without offline mode as long as a token
        // is held.
        val response = request("GET", "/files/" + kind, null, authenticated = true)
        failOnError(response)
        // Without an X-Filename header, kind "log" yields the name "log.txt"; the body is decoded
        // as UTF-8 text.
        val name = response.header("X-Filename") ?: "$kind.txt"
        return BoxFile(name, String(response.body, Charsets.UTF_8))
    }

    // ---- photo browsing, /photos/* ----

    /** GET /photos — folder → statistics. */
    fun photos(): Map<String, PhotoFolder> {
        // "/photos" routes pass the guard in request when this is the session's client, even
        // outside offline mode.
        val json = requestJson("GET", "/photos")
        // Keys whose value is not a JSON object are dropped, and missing count or bytes read as 0.
        return json.keys().asSequence().mapNotNull { folder ->
            val stats = json.optJSONObject(folder) ?: return@mapNotNull null
            // Missing, zero or negative timestamps become null; for example, "oldest": 0 gives
            // oldest = null.
            folder to PhotoFolder(
                count = stats.optInt("count"),
                bytes = stats.optLong("bytes"),
                oldest = stats.optLong("oldest").let { if (it > 0L) it else null },
                newest = stats.optLong("newest").let { if (it > 0L) it else null },
            )
        }.toMap()
    }

    /** POST /photos/delete — the photos of one box within a folder. */
    fun deletePhotos(folder: String, box: String): Deletion {
        AppLog.w(LOG, "deleting the $folder photos of T-$box")
        // Each count defaults to 0 when the response omits it.
        val json = requestJson("POST", "/photos/delete", JSONObject().put("folder", folder).put("box", box))
        return Deletion(
            deleted = json.optInt("deleted"),
            failed = json.optInt("failed"),
            remaining = json.optInt("remaining"),
        )
    }

    /** GET /photos/last — `null` on 404 or an empty body. */
    fun lastPhoto(folder: String = "pending"): Photo? {
        // 404 means there is no photo in the folder and is turned into null before failOnError
        // would throw.
        val response = request("GET", "/photos/last?folder="+folder, null, authenticated = true)
        if (response.code == 404) return null
        failOnError(response)
        if (response.body.isEmpty()) return null
        // filename and timestamp are null when their headers are absent, and timestamp is also
        // null when the header is not a number.
        return Photo(response.body, response.header("X-Filename"), response.header("X-Timestamp")?.toLongOrNull())
    }

    // ---- data carriers ----

    data class PhotoFolder(
        val count: Int,
        val bytes: Long,
        val oldest: Long?,
        val newest: Long?,
    )

    data class Deletion(val deleted: Int, val failed: Int, val remaining: Int)

    data class Photo(
        val jpeg: ByteArray,
        val filename: String?,
        val timestamp: Long?,
    )

    /** One framing frame: JPEG + posture from the X-* headers. */
    data class Frame(
        val jpeg: ByteArray,
        val seq: Long,
        val pitchDeg: Int,
        val rollDeg: Int,
        val rotationDeg: Int,
    )

    data class BoxFile(
        val name: String,
        val text: String,
    )

    // ---- transport ----

    /** A response without JSON assumption; [header] looks names up case-insensitively. */
    private class Raw(val code: Int, val body: ByteArray, val headers: Map<String, String>) {
        /**
         * Tries the exact name, then the lowercased name, then a case-insensitive scan. This
         * matters because the two transports store header keys differently, and only one value is
         * kept for each name.
         */
        fun header(name: String): String? = headers[name] ?: headers[name.lowercase()]
            ?: headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    }

    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
    ): JSONObject {
        // Any status outside 2xx throws here, so parsing only runs on accepted answers; non-JSON
        // text in a 2xx body makes the JSONObject constructor throw JSONException.
        val response = request(method, path, body, authenticated)
        failOnError(response)
        val text = String(response.body, Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        quiet: Boolean = false,
    ): Raw {
        // Configuration-type routes are allowed only on the client held by BoxSession; every route
        // except /photos additionally needs offline configuration mode. Otherwise
        // IllegalStateException is thrown before any token check or I/O.
        if ((path.startsWith("/photos") || path.startsWith("/service") ||
                path.startsWith("/motion") || path.startsWith("/config") ||
                path.startsWith("/tasks") || path.startsWith("/command") ||
                path == "/framing/capture")) {
            val isPhotosRoute = path.startsWith("/photos")
            if (BoxSession.api !== this ||
                    (!isPhotosRoute && !BoxSession.offlineConfiguration)) {
                throw IllegalStateException("Direct configuration requires offline mode. Use remote settings.")
            }
        }
        // This check runs outside the try, so a missing token is neither logged as a failed
        // request nor able to close the session.
        val sessionToken = if (authenticated) {
            token ?: run {
                AppLog.w(LOG, "$method $path attempted without a session token")
                throw ApiException(401, "no_session")
            }
        } else {
            null
        }
        val startedAt = System.currentTimeMillis()
        val label = "$method $path"
        try {
            val response = if (network != null) {
                requestViaNetwork(method, path, body, sessionToken)
            } else {
                requestViaOkHttp(method, path, body, sessionToken)
            }
            // Success answers to quiet calls are not logged; every other answer is logged with its
            // elapsed milliseconds.
            if (!quiet || response.code !in 200..299) {
                AppLog.d(LOG, "$label → HTTP ${response.code} (${System.currentTimeMillis() - startedAt} ms)")
            }
            return response
        } catch (e: IOException) {
            // On the session's own client, a ConnectException tears down the whole BoxSession; any
            // IOException is then logged and rethrown unchanged.
            if (BoxSession.api === this && (e is ConnectException ||
                    (e is ApiException && e.code == 401))) {
                BoxSession.close()
            }
            AppLog.w(LOG, "$label failed after ${System.currentTimeMillis() - startedAt} ms: " +
                "${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
    }

    /** Path over the given [network]: plain HttpURLConnection. */
    private fun requestViaNetwork(method: String, path: String, body: JSONObject?, token: String?): Raw {
        // Only reached when network is non-null, as checked in request; Network.openConnection
        // routes this connection over that specific network.
        val connection = network!!.openConnection(URL(url(path))) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 4000
            connection.readTimeout = 60000
            connection.useCaches = false
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // Every non-GET request sends a JSON body, "{}" when body is null, so argument-less
            // POSTs such as motionTest still carry valid JSON.
            if (method != "GET") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Error answers are read from errorStream when one exists, so failOnError can parse
            // the box's error JSON.
            val stream = if (code in 200..399) connection.inputStream else (connection.errorStream ?: connection.inputStream)
            val bytes = stream?.readBytes() ?: ByteArray(0)
            val headers = HashMap<String, String>()
            // The null key that HttpURLConnection uses for the status line is skipped, and only
            // the first value of each header is kept.
            for ((key, values) in connection.headerFields) if (key != null && values.isNotEmpty()) headers[key] = values.first()
            return Raw(code, bytes, headers)
        } finally {
            // Runs after the body has been read completely into memory, so Raw holds no open
            // stream.
            connection.disconnect()
        }
    }

    /** Path over the default process network with OkHttp. */
    private fun requestViaOkHttp(method: String, path: String, body: JSONObject?, token: String?): Raw {
        val builder = Request.Builder().url(url(path))
        if (token != null) builder.header("Authorization", "Bearer $token")
        // GET is sent without a body; every other method always gets a JSON body, matching the
        // HttpURLConnection path.
        if (method == "GET") builder.get()
        else builder.method(method, (body ?: JSONObject()).toString().toRequestBody(JSON))
        // use closes the response once the body bytes have been copied out; a repeated header name
        // keeps its last value here.
        client.newCall(builder.build()).execute().use { response ->
            val headers = HashMap<String, String>()
            response.headers.forEach { (name, value) -> headers[name] = value }
            return Raw(response.code, response.body?.bytes() ?: ByteArray(0), headers)
        }
    }

    /**
     * Returns silently for 2xx and otherwise always throws ApiException, so callers that continue
     * past it can rely on an accepted status.
     */
    private fun failOnError(response: Raw) {
        if (response.code in 200..299) return
        if (response.code == 202) return // 202 is handed back to the caller
        // A 401 answer to the session's own client closes the BoxSession before the exception is
        // thrown.
        if (response.code == 401 && BoxSession.api === this) BoxSession.close() // expired session
        // An empty or non-JSON error body is tolerated and treated as an empty object.
        val errorBody = try {
            JSONObject(String(response.body, Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
        // A 500 answer with an HTML body gives error "http_500" and a null detail; detail prefers
        // the "detail" field and falls back to "reason".
        val error = errorBody.optString("error").ifBlank { "http_${response.code}" }
        val detail = errorBody.optString("detail").takeIf { it.isNotBlank() }
            ?: errorBody.optString("reason").takeIf { it.isNotBlank() }
        val apiException = ApiException(response.code, error, detail)
        AppLog.w(LOG, "rejected: ${apiException.message}")
        throw apiException
    }

    companion object {
        const val DEFAULT_PORT = 8888
        private const val LOG = "BoxApi"
        /**
         * Same content type that requestViaNetwork sets by hand, so both transports send identical
         * bodies.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
