/*
 * STAND-IN for the company backend that the app signs in to and reads the fleet from: a small HTTP
 * server on loopback (the JDK's HttpServer), whose answers are computed from its own data file,
 * stubs/backend/backend.json. Runs and tests point the app at it with the `link.backend` setting.
 *
 * Sign-in: POST /api/secure/login {username, password} answers a JWT and a refresh token, or a
 * verification token when the user has a second factor; POST /api/auth/verify {code,
 * verification_token}; POST /api/token/refresh {refresh_token} (each refresh token works once);
 * GET /api/secure/users/{id} with the Bearer JWT.
 *
 * Files the boxes uploaded: GET /api/secure/log_devices.jsonld (device.id, fileExtension, limit,
 * page; newest first) lists them as `hydra:member`s, GET /api/secure/log_devices/{id}/download
 * gives one. They are the files under stubs/backend/files/<device>/, each logged at the time its
 * name starts with (yyyyMMddHHmmss, UTC), and those added while it runs ([addLog]).
 *
 * The fleet (devices, their photos, the state and alert catalogues): see FleetData. The photo CDN:
 * see Cdn. SMS to the boxes and their answers: see Sms. The update server's firmware manifests: see
 * Updates; Link's own updates: see AppUpdates.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(dataFile: File = File("stubs/backend/backend.json"), filesDir: File = File("stubs/backend/files")) {

    private val data = JSONObject(dataFile.readText())
    private val users = data.getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The fleet: devices, catalogues and photos. */
    val fleet = FleetData(data)
    private val cdn = Cdn(fleet)

    /** Link's own updates: see AppUpdates. */
    val appUpdates = AppUpdates()

    /** How long a JWT it issues lives, in seconds. */
    var tokenSeconds = 3600L

    private val pendingMfa = ConcurrentHashMap<String, JSONObject>()
    private val refreshTokens = ConcurrentHashMap<String, JSONObject>()
    private val jwts = ConcurrentHashMap.newKeySet<String>()

    /** One uploaded file: [id]s grow with the time it was logged. */
    class Log(val id: Long, val device: Int, val fileName: String, val loggedAt: Instant, val body: String)

    private val logs = mutableListOf<Log>().apply {
        val files = filesDir.listFiles().orEmpty().flatMap { dir -> dir.listFiles().orEmpty().map { dir.name.toInt() to it } }
        files.sortedWith(compareBy({ stamp(it.second.name) }, { it.second.name })).forEachIndexed { i, (device, file) ->
            add(Log(i + 1L, device, file.name, stamp(file.name), file.readText()))
        }
    }

    /** Logs a file for [device], as the backend does when a box uploads one. */
    @Synchronized fun addLog(device: Int, fileName: String, body: String, loggedAt: Instant = Instant.now()): Log =
        Log((logs.maxOfOrNull { it.id } ?: 0) + 1, device, fileName, loggedAt, body).also { logs += it }

    /** The files [device] uploaded, newest first. */
    @Synchronized fun uploads(device: Int): List<Log> =
        logs.filter { it.device == device }.sortedWith(compareByDescending<Log> { it.loggedAt }.thenByDescending { it.id })

    /** The SMS sent to the boxes, and the boxes' answers: see Sms. */
    val sms = Sms(this)

    /** The firmware manifests of the update server: see Updates. */
    val updates = Updates(data)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give `link.backend`. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendStandIn {
        server.createContext("/") { exchange ->
            exchange.use {
                val (code, body) = try {
                    route(it)
                } catch (e: Exception) {
                    400 to JSONObject().put("error", "bad_request").put("detail", e.message)
                }
                val bytes = body as? ByteArray ?: body.toString().toByteArray()
                it.responseHeaders.add("Content-Type", when {
                    body is JSONObject -> "application/json"
                    it.requestURI.path.endsWith(".jpg") -> "image/jpeg"
                    body is ByteArray -> "application/octet-stream"
                    else -> "text/plain"
                })
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = if (method == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
        return when {
            method == "POST" && path == "/api/secure/login" -> login(body)
            method == "POST" && path == "/api/auth/verify" -> verify(body)
            method == "POST" && path == "/api/token/refresh" -> refresh(body)
            method == "GET" && path.startsWith("/photos/") -> cdn.get(path)?.let { 200 to it } ?: (404 to error("not_found"))
            method == "GET" && path == "/api/secure/log_devices.jsonld" -> {
                signedIn(exchange) ?: return unauthorized()
                200 to listing(query(exchange))
            }
            method == "GET" && path.startsWith("/api/secure/log_devices/") && path.endsWith("/download") -> {
                signedIn(exchange) ?: return unauthorized()
                val id = path.removePrefix("/api/secure/log_devices/").removeSuffix("/download").toLongOrNull()
                val log = synchronized(this) { logs.firstOrNull { it.id == id } } ?: return 404 to error("not_found")
                return 200 to log.body
            }
            path == "/api/secure/sms" || path.startsWith("/api/secure/sms/") -> signedIn(exchange)?.let { sms.route(method, path, body) } ?: unauthorized()
            method == "GET" && path in updates -> updates.get(path)
            method == "GET" && path.startsWith("/dvbcam-link/") -> appUpdates.get(path) ?: (404 to error("not_found"))
            method == "GET" && path.startsWith("/api/secure/users/") -> {
                val user = signedIn(exchange) ?: return unauthorized()
                val id = path.substringAfterLast('/').toIntOrNull()
                // a user may read only their own record
                if (id != user.getInt("id")) 403 to error("forbidden") else 200 to publicRecord(user)
            }
            else -> {
                val answer = if (method == "GET") fleet.get(path, queryAll(exchange)) else null
                if (answer != null && signedIn(exchange) == null) unauthorized() else answer?.let { 200 to it } ?: (404 to error("not_found"))
            }
        }
    }

    /** Newest first (by time logged, then id), filtered and paged as asked. */
    @Synchronized private fun listing(q: Map<String, String>): JSONObject {
        val extension = q["fileExtension"]
        val matching = logs.filter { it.device.toString() == q["device.id"] }
            .filter { extension == null || it.fileName.endsWith(".$extension") }
            .sortedWith(compareByDescending<Log> { it.loggedAt }.thenByDescending { it.id })
        val limit = q["limit"]?.toIntOrNull() ?: 30
        val page = q["page"]?.toIntOrNull() ?: 1
        val members = matching.drop((page - 1) * limit).take(limit).map {
            JSONObject().put("@id", "/api/secure/log_devices/${it.id}").put("id", it.id).put("fileName", it.fileName)
                .put("fileExtension", it.fileName.substringAfterLast('.')).put("dateLog", it.loggedAt.toString())
                .put("device", "/api/secure/devices/${it.device}")
        }
        return JSONObject().put("hydra:member", JSONArray(members)).put("hydra:totalItems", matching.size)
    }

    private fun query(exchange: HttpExchange): Map<String, String> = queryAll(exchange).toMap()

    private fun queryAll(exchange: HttpExchange): List<Pair<String, String>> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun login(body: JSONObject): Pair<Int, JSONObject> {
        val user = users.firstOrNull {
            it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
        } ?: return 401 to error("invalid_credentials")
        if (user.has("mfaCode")) {
            val verification = UUID.randomUUID().toString()
            pendingMfa[verification] = user
            return 200 to JSONObject().put("verification_token", verification)
        }
        return 200 to grant(user)
    }

    private fun verify(body: JSONObject): Pair<Int, JSONObject> {
        val user = pendingMfa[body.optString("verification_token")] ?: return 401 to error("unknown_verification")
        if (user.getString("mfaCode") != body.optString("code")) return 401 to error("invalid_code")
        pendingMfa.remove(body.optString("verification_token"))
        return 200 to grant(user)
    }

    private fun refresh(body: JSONObject): Pair<Int, JSONObject> {
        val user = refreshTokens.remove(body.optString("refresh_token")) ?: return 401 to error("refresh_rejected")
        return 200 to grant(user)
    }

    private fun grant(user: JSONObject): JSONObject {
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = user
        return JSONObject().put("token", jwt(user)).put("refresh_token", refresh)
    }

    /** A JWT whose payload carries the claims the app reads (id, username, exp) and an id of its own; it is not signed. */
    fun jwt(user: JSONObject, expiresAt: Long = System.currentTimeMillis() / 1000 + tokenSeconds): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("id", user.getInt("id")).put("username", user.getString("username"))
            .put("exp", expiresAt).put("jti", UUID.randomUUID().toString())
        return "$header.${enc.encodeToString(claims.toString().toByteArray())}.".also { jwts += it }
    }

    fun user(username: String): JSONObject = users.first { it.getString("username") == username }

    /** The user whose live JWT the request carries, or null. */
    fun signedIn(exchange: HttpExchange): JSONObject? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        if (token !in jwts) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        if (claims.getLong("exp") * 1000 <= System.currentTimeMillis()) return null
        return users.firstOrNull { it.getInt("id") == claims.getInt("id") }
    }

    private fun publicRecord(user: JSONObject) = JSONObject()
        .put("id", user.getInt("id"))
        .put("username", user.getString("username"))
        .put("employee", user.getJSONObject("employee"))

    private fun unauthorized() = 401 to error("unauthorized")

    private fun error(code: String) = JSONObject().put("error", code)

    private fun stamp(name: String): Instant =
        LocalDateTime.parse(name.take(14), DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toInstant(ZoneOffset.UTC)
}
