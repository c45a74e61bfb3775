/*
 * STAND-IN for a camera box, a device: a plain stand-in for its HTTP API (/api/v1/...) on loopback,
 * keeping the box's state in memory, so that the app's direct link can run here. The app reaches it
 * by the address and port it is given (BoxApi(host, port)).
 *
 * POST /auth takes a ticket it issued ([issueTicket]), an account token, or a badge (uid + blob) it
 * enrolled ([enrolBadge]) and opens a session; every other route needs that session's Bearer
 * token (401 otherwise). Errors answer {error, detail}.
 */
package stubs.box

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BoxStandIn(val tNumber: Int = 4711) {

    var appVersion = "3.2.0"
    var pwbeFirmware = "1.9.4"

    /** The box's configuration, key to value. */
    val config = linkedMapOf(
        "mission" to "detection", "photo.size" to "1920x1080", "photo.iso" to "auto", "wifi.ssid" to "DVB-$tNumber",
    )

    /** Every command received, oldest first. */
    val journal = mutableListOf<JSONObject>()

    private val tickets = ConcurrentHashMap.newKeySet<String>()
    private val badges = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val host = "127.0.0.1"
    val port: Int get() = server.address.port

    fun start(): BoxStandIn {
        server.createContext("/api/v1/") { exchange ->
            exchange.use {
                val (code, body) = try {
                    route(it, it.requestURI.path.removePrefix("/api/v1"))
                } catch (e: Exception) {
                    400 to error("bad_request", e.message)
                }
                val bytes = body.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** A one-time ticket, as the box hands one over BLE. */
    fun issueTicket(): String = UUID.randomUUID().toString().also { tickets += it }

    /** Remembers a badge, as the box's reader does when it enrols one. */
    fun enrolBadge(uid: ByteArray, blob: ByteArray) {
        badges[Base64.getEncoder().encodeToString(uid)] = Base64.getEncoder().encodeToString(blob)
    }

    /** Ends every session, as a box restart does. */
    fun dropSessions() = sessions.clear()

    private fun route(exchange: HttpExchange, path: String): Pair<Int, JSONObject> {
        val method = exchange.requestMethod
        val body = if (method == "GET") JSONObject() else JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        if (method == "POST" && path == "/auth") return auth(body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { sessions[it] } ?: return 401 to error("unauthorized", "no live session")
        return when {
            method == "GET" && path == "/status" -> 200 to JSONObject()
                .put("mode", config["mission"]).put("boxState", "ready").put("identitySummary", "T-$tNumber · app $appVersion")
            method == "GET" && path == "/config" -> 200 to JSONObject().put("values", JSONObject(config as Map<*, *>))
            method == "PUT" && path == "/config" -> {
                val key = body.getString("key")
                if (key !in config) return 400 to error("unknown_key", key)
                config[key] = body.getString("value")
                200 to JSONObject().put("key", key).put("value", config[key])
            }
            method == "POST" && path == "/command" -> {
                val command = body.getString("command").trim()
                val entry = JSONObject().put("command", command).put("submittedTs", System.currentTimeMillis() / 1000)
                    .put("user", user)
                journal += entry
                if (command.substringBefore(' ') !in VERBS) {
                    entry.put("result", "error: unknown_command")
                    return 400 to error("unknown_command", command)
                }
                entry.put("result", "ok")
                200 to JSONObject().put("accepted", command)
            }
            method == "GET" && path == "/commands" -> 200 to JSONObject().put("commands", JSONArray(journal))
            method == "POST" && path == "/session/close" -> {
                sessions.remove(token)
                200 to JSONObject().put("closed", true)
            }
            else -> 404 to error("not_found", path)
        }
    }

    private fun auth(body: JSONObject): Pair<Int, JSONObject> {
        val (user, via) = when {
            body.has("ticket") ->
                if (tickets.remove(body.getString("ticket"))) "installer" to "ticket" else return 401 to error("auth_failed", "ticket_unknown")
            body.has("token") -> accountOf(body.getString("token"))?.let { it to "account" }
                ?: return 401 to error("auth_failed", "account_unverifiable")
            body.has("uid") ->
                if (badges[body.getString("uid")] == body.optString("blob")) "badge ${body.getString("uid")}" to "badge"
                else return 401 to error("auth_failed", "badge_unknown")
            else -> return 400 to error("bad_request", "no credential")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return 200 to JSONObject().put("token", token).put("username", user).put("via", via).put("box", JSONObject()
            .put("tNumber", "T-$tNumber").put("appVersion", appVersion).put("pwbeFirmware", pwbeFirmware))
    }

    /** The user name inside an account JWT, or null when it carries none. */
    private fun accountOf(jwt: String): String? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(jwt.split('.')[1]))).optString("username").ifBlank { null }
    }.getOrNull()

    private fun error(code: String, detail: String?) = JSONObject().put("error", code).put("detail", detail)

    companion object {
        /** The first words of the commands the box carries out: those the app sends. */
        val VERBS = setOf("capture", "send", "log", "refresh", "reset", "reboot", "update", "set")
    }
}
