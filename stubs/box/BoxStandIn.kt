/*
 * STAND-IN for a camera box, a device: a plain stand-in for its HTTP API (/api/v1/...) on loopback,
 * keeping the box's state in memory, so that the app's direct link can run here. The app reaches it
 * by the address and port it is given (BoxApi(host, port)).
 *
 * POST /auth takes a ticket it issued ([issueTicket]), an account token the company backend knows
 * (the box asks it, at [backend]), or a badge (uid + blob) it enrolled ([enrolBadge]) and opens a
 * session; every other route needs that session's Bearer token (401 otherwise). Errors answer
 * {error, detail}. Routes: /status (tiles from its state and readings), /config, /tasks, /motion/{status,arm,disarm,config,schedule,test,frame},
 * /framing/{start,frame,stop,capture}, /command, /commands, /files/{log,tasks,stats,conf}, /photos*
 * (BoxPhotos), /session/close. PUT /config and the `set conf`, `set tasks` and `motion on|off`
 * commands change its settings, crontab and detection, and refuse what it refuses, as its SMS
 * answers do (SmsAnswers.kt). The rest of its motion side is BoxMotion.
 * Its Bluetooth side is BoxGatt.
 */
package stubs.box

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BoxStandIn(val tNumber: Int = 4711) {

    var appVersion = "3.2.0"
    var pwbeFirmware = "1.9.4"
    var coreFirmware = "5.4.42"

    /** The box's configuration, key to value. */
    val config = linkedMapOf(
        "mission" to "detection", "photo.size" to "1920x1080", "photo.iso" to "auto", "wifi.ssid" to "DVB-$tNumber",
        "image_rotation" to "0", "motion_capture" to "camera wide", "motion_zones" to "",
        "motion_sensitivity" to "standard", "motion_cooldown_ms" to "10000", "motion_zone_mask" to "4095",
    )

    /** What it refused since its last `.conf` snapshot, as `{command, reason}` (stubs/box/SmsAnswers.kt). */
    val refusals = mutableListOf<JSONObject>()

    /** Whether motion detection is armed, and the triggers it counted today. */
    var armed = false
    var triggersToday = 0

    /** The test, zones, learned depth, detections and captures. */
    val motion = BoxMotion(this)

    /** The box's crontab, one task a line; the `motion on|off` lines are the detection windows. */
    val crontab = mutableListOf("0 12 * * * capture image send", "0 8 * * 1-5 motion on", "0 18 * * 1-5 motion off")

    /** The framing live view: whether it runs, the frames served so far, and the box's posture. */
    var framing = false
    var frames = 0L
    var pitch = -3
    var roll = 1

    /** The photos it holds. */
    val photos = BoxPhotos(tNumber)

    /** Its readings: the battery's charge (%) and voltage, and the temperature (°C) and humidity (%) inside. */
    var battery = 84
    var volts = 13.41
    var celsius = 8.7
    var humidity = 74

    /** Every command received, oldest first. */
    val journal = mutableListOf<JSONObject>()

    /** The company backend's address, which the box asks about an account token; null: it cannot reach one. */
    var backend: String? = null

    /** The box's own log (logcat threadtime lines), served as its `log` file. */
    private val log = mutableListOf<String>()

    private val tickets = ConcurrentHashMap.newKeySet<String>()
    internal val badges = ConcurrentHashMap<String, String>()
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
                val bytes = if (body is RawAnswer) body.bytes else body.toString().toByteArray()
                if (body is RawAnswer) body.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
                it.responseHeaders.add("Content-Type", if (body is RawAnswer) body.type else "application/json")
                // A 204 has no body.
                it.sendResponseHeaders(code, if (code == 204) -1 else bytes.size.toLong())
                if (code != 204) it.responseBody.write(bytes)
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

    /** A JPEG answer (or, of another [type], a file) with its X-* headers. */
    internal class RawAnswer(val bytes: ByteArray, val headers: Map<String, String>, val type: String = "image/jpeg")

    /**
     * Who the backend says an account token is: the user name; "" when it refuses the token; null
     * when the box cannot ask it.
     */
    internal fun account(jwt: String): String? {
        val base = backend ?: return null
        val id = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(jwt.split('.')[1]))).getInt("id") }
            .getOrNull() ?: return ""
        return try {
            val c = URL("$base/api/secure/users/$id").openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", "Bearer $jwt")
            if (c.responseCode != 200) "" else JSONObject(c.inputStream.readBytes().decodeToString()).getString("username")
        } catch (e: IOException) {
            null
        }
    }

    internal fun log(level: Char, tag: String, message: String) = synchronized(log) {
        log += "${LOG_TIME.format(Instant.now())}  1042  1042 $level $tag: $message"
    }

    private fun route(exchange: HttpExchange, path: String): Pair<Int, Any> {
        val method = exchange.requestMethod
        val body = if (method == "GET") JSONObject() else JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        if (method == "POST" && path == "/auth") return auth(body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { sessions[it] } ?: return 401 to error("unauthorized", "no live session")
        return when {
            method == "GET" && path == "/status" -> 200 to JSONObject()
                .put("mode", config["mission"]).put("boxState", "ready").put("identitySummary", "T-$tNumber · app $appVersion")
                .put("tiles", tiles())
            method == "GET" && path == "/config" -> 200 to JSONObject().put("values", JSONObject(config))
                .put("schema", schema())
            method == "PUT" && path == "/config" -> {
                val key = body.getString("key")
                if (key !in config) return 400 to error("unknown_key", key)
                if (key == "motion_zones") motion.zonesRefusal(body.getString("value"))?.let { return 409 to error("refused", it) }
                refusal(key, body.getString("value"))?.let { return 400 to error("refused", it) }
                config[key] = body.getString("value")
                200 to JSONObject().put("key", key).put("value", config[key])
            }
            method == "POST" && path == "/command" -> {
                val command = body.getString("command").trim()
                val entry = JSONObject().put("command", command).put("submittedTs", System.currentTimeMillis())
                    .put("user", user)
                journal += entry
                if (command.substringBefore(' ') !in VERBS) {
                    entry.put("result", "error: unknown_command")
                    log('W', "Command", "'$command' refused: unknown command")
                    return 400 to error("unknown_command", command)
                }
                // Settings, schedule and detection change as by SMS (stubs/box/SmsAnswers.kt).
                carryOut(command).firstOrNull()?.let {
                    entry.put("result", "error: refused")
                    return 400 to error("refused", it.getString("reason"))
                }
                entry.put("result", "SUCCESS")
                motion.carryOut(command)
                log('I', "Command", "'$command' from $user: ok")
                200 to JSONObject().put("command", command).put("status", "executed").put("result", "ok")
            }
            method == "GET" && path == "/commands" -> 200 to JSONObject().put("commands", JSONArray(journal))
            method == "GET" && path == "/tasks" -> 200 to JSONObject().put("crontab", crontab.joinToString("\n"))
            method == "GET" && path == "/motion/status" -> 200 to motionStatus()
            method == "POST" && (path == "/motion/arm" || path == "/motion/disarm") -> {
                armed = path == "/motion/arm"
                200 to motionStatus()
            }
            method == "PUT" && path == "/motion/config" -> {
                val values = body.getJSONObject("values")
                values.keys().asSequence().firstOrNull { it !in config }?.let { return 400 to error("unknown_key", it) }
                values.keys().forEach { config[it] = values.getString(it) }
                200 to JSONObject().put("values", JSONObject(config)).put("status", motionStatus())
            }
            method == "GET" && path == "/motion/schedule" -> 200 to schedule()
            method == "POST" && path == "/motion/test" -> 200 to motion.test()
            method == "GET" && path == "/motion/frame" -> if (motion.reference == null) 204 to JSONObject() else 200 to frame()
            method == "PUT" && path == "/motion/schedule" -> {
                if (body.getString("expectedCrontab") != crontab.joinToString("\n")) return 409 to error("conflict", "crontab changed")
                val lines = body.getJSONArray("lines")
                crontab.removeAll { it.endsWith(" motion on") || it.endsWith(" motion off") }
                for (i in 0 until lines.length()) crontab += lines.getString(i)
                200 to schedule()
            }
            method == "POST" && (path == "/framing/start" || path == "/framing/stop") -> {
                framing = path == "/framing/start"
                200 to JSONObject().put("framing", framing)
            }
            method == "GET" && path == "/framing/frame" -> if (!framing) 204 to JSONObject() else 200 to frame()
            method == "POST" && path == "/framing/capture" -> 200 to JSONObject().put("reference", "reference-$frames.jpg")
            method == "GET" && path.startsWith("/files/") -> file(path.removePrefix("/files/"))
            path.startsWith("/photos") -> photos.route(method, path, exchange.requestURI.query.orEmpty().split('&')
                .associate { it.substringBefore('=') to it.substringAfter('=') }, body) ?: (404 to error("not_found", path))
            method == "POST" && path == "/session/close" -> {
                sessions.remove(token)
                log('I', "Session", "session of $user closed")
                200 to JSONObject().put("closed", true)
            }
            else -> 404 to error("not_found", path)
        }
    }

    /** The status tiles, from its state: each a value, a detail and OK, WARNING or NEUTRAL. */
    private fun tiles(): JSONObject {
        fun tile(value: String, detail: String, ok: Boolean = true) =
            JSONObject().put("value", value).put("detail", detail).put("state", if (ok) "OK" else "WARNING")
        val pending = photos.folders.getValue("pending").size
        return JSONObject()
            .put("power", tile("$battery %", "$volts V", battery >= 20))
            .put("environment", tile("$celsius °C", "$humidity % humidity"))
            .put("core", tile(coreFirmware, "app $appVersion · PW-BE $pwbeFirmware"))
            .put("network", tile("Wi-Fi", "hotspot ${config["wifi.ssid"]}"))
            .put("captures", tile("$pending waiting", "${photos.folders.getValue("sent").size} sent", pending < 10))
            .put("events", tile("$triggersToday today", if (armed) "armed" else "disarmed").put("state", if (armed) "OK" else "NEUTRAL"))
    }

    private fun motionStatus() = JSONObject()
        .put("state", if (motion.watching) "watching" else "idle")
        .put("regime", "spaced").put("reason", if (armed) "ready" else "disabledOrDisarmed")
        .put("triggersToday", triggersToday).put("armed", armed).put("timezone", "Europe/Paris").put("lastTrigger", motion.lastTrigger)

    private fun schedule() = JSONObject().put("crontab", crontab.joinToString("\n")).put("timezone", "Europe/Paris")
        .put("schedulerEnabled", true)
        .put("lines", JSONArray(crontab.filter { it.endsWith(" motion on") || it.endsWith(" motion off") }))

    /** The catalogue of the settings: mission under system, the motion_* keys under motion. */
    private fun schema(): JSONObject {
        fun properties(keys: List<String>) = JSONObject().apply {
            for (key in keys) put(key, (SCHEMA[key] ?: JSONObject()).put("default", config[key]))
        }
        return JSONObject().put("version", "1").put("categories", JSONObject()
            .put("system", JSONObject().put("properties", properties(listOf("mission"))))
            .put("motion", JSONObject().put("properties", properties(config.keys.filter { it.startsWith("motion_") }))))
    }

    /** The box's file of [kind]: its log, its crontab, a health report or its settings. */
    private fun file(kind: String): Pair<Int, Any> {
        val (name, text) = fileOf(kind) ?: return 404 to error("not_found", kind)
        return 200 to RawAnswer(text.toByteArray(), mapOf("X-Filename" to name), "text/plain")
    }

    /** The file of [kind] named as the box sends one (yyyyMMddHHmmss.kind) and its text; null for another kind. */
    internal fun fileOf(kind: String, request: String? = null): Pair<String, String>? {
        val now = Instant.now()
        val local = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.of("Europe/Paris")).format(now.truncatedTo(ChronoUnit.SECONDS))
        val configuration = JSONObject().put("timezone", "Europe/Paris").put("device", JSONObject().put("nIdDevice", tNumber))
            .put("system", JSONObject().put("mission", config["mission"]))
            .put("motion", JSONObject(config.filterKeys { it.startsWith("motion_") }))
        val shell = JSONObject().put("shell", JSONObject().put("tNumber", tNumber).put("version", appVersion))
        val text = when (kind) {
            "log" -> synchronized(log) { log.joinToString("\n") }
            "tasks" -> crontab.joinToString("\n")
            "stats" -> JSONObject().put("stats", JSONObject().put("statsType", "instant").put("currentStatsDate", local)
                .put("configuration", configuration).put("info", shell.put("pwbe", JSONObject().put("firmwareVersion", pwbeFirmware)))
                .put("instantReport", JSONObject().put("box", JSONObject().put("state", "OK").put("mode", "PRODUCTION")
                    .put("subMode", config["mission"]?.uppercase())))).toString(2)
            "conf" -> JSONObject().put("conf", JSONObject().put("confDate", local).put("cause", "send conf").put("request", request)
                .put("info", shell).put("crontab", JSONArray(crontab)).put("configuration", configuration)
                .put("learned", JSONObject().put("depth", motion.learnedDepth))).toString(2)
            else -> return null
        }
        return "${FILE_TIME.format(now)}.$kind" to text
    }

    /** The camera's frame: a gradient the size of the photo's tenth, numbered in its headers. */
    private fun frame(): RawAnswer {
        val image = java.awt.image.BufferedImage(192, 108, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) for (x in 0 until image.width) image.setRGB(x, y, ((x + y + frames.toInt()) % 256) * 0x010101)
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "jpg", out)
        frames++
        return RawAnswer(out.toByteArray(), mapOf("X-Frame-Seq" to "$frames", "X-Pitch" to "$pitch", "X-Roll" to "$roll",
            "X-Rotation" to config.getValue("image_rotation")))
    }

    private fun auth(body: JSONObject): Pair<Int, JSONObject> {
        val (user, via) = when {
            body.has("ticket") ->
                if (tickets.remove(body.getString("ticket"))) "installer" to "ticket" else return 401 to error("auth_failed", "ticket_unknown")
            body.has("token") -> when (val account = account(body.getString("token"))) {
                null -> return 401 to error("auth_failed", "account_unverifiable")
                "" -> return 401 to error("auth_failed", "account_unknown")
                else -> account to "account"
            }
            body.has("uid") ->
                if (badges[body.getString("uid")] == body.optString("blob")) "badge ${body.getString("uid")}" to "badge"
                else return 401 to error("auth_failed", "badge_unknown")
            else -> return 400 to error("bad_request", "no credential")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        log('I', "Session", "session opened for $user ($via)")
        return 200 to JSONObject().put("token", token).put("username", user).put("via", via).put("box", JSONObject()
            .put("tNumber", "T-$tNumber").put("appVersion", appVersion).put("pwbeFirmware", pwbeFirmware))
    }

    private fun error(code: String, detail: String?) = JSONObject().put("error", code).put("detail", detail)

    companion object {
        /** The first words of the commands the box carries out: those the app sends. */
        val VERBS = setOf("capture", "send", "log", "refresh", "reset", "reboot", "update", "set", "motion")

        private val LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
        private val FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)

        /** Its settings' schema, besides each default: what each takes (the values allowed, an integer's range); its refusals follow it. */
        internal val SCHEMA: Map<String, JSONObject> get() = mapOf(
            "mission" to JSONObject().put("description", "What the box does")
                .put("allowedValues", JSONArray(listOf("detection", "hybrid", "timelapse", "transport"))),
            "motion_sensitivity" to JSONObject().put("description", "How far a movement counts")
                .put("allowedValues", JSONArray(listOf("low", "standard", "high"))),
            "motion_cooldown_ms" to JSONObject().put("description", "Pause after a detection (ms)")
                .put("type", "integer").put("min", 0).put("max", 600000),
            "motion_capture" to JSONObject().put("description", "What a detection captures"),
            "motion_zones" to JSONObject().put("description", "The drawn zones"),
            "motion_zone_mask" to JSONObject().put("description", "The grid zones watched").put("type", "integer")
                .put("min", 0).put("max", 4095),
        )
    }
}
