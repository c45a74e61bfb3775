/*
 * Part of the backend STAND-IN (see BackendStandIn): the SMS the app sends to a box through the
 * backend. POST /api/secure/sms {smsContent, targets: [device ids], targetType, typePhoneNumber}
 * records one SMS per target (status "queued", sentDate) and answers them as a `hydra:member`
 * collection; GET /api/secure/sms/{id}[.jsonld] reads one back. After [Sms.answerAfter] the SMS
 * reaches the device's box (status "delivered", deliveredDate): a BoxStandIn of its own, holding
 * the versions and settings the device's uploaded reports show, which carries the command out
 * (stubs/box/SmsAnswers.kt); each file it uploads in answer is logged for the device.
 */
package stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import stubs.box.BoxStandIn
import stubs.box.answerSms
import stubs.box.recall

class Sms(private val backend: BackendStandIn) {

    /** How long an SMS takes to reach the box and be carried out; null: the box is out of reach. */
    @Volatile var answerAfter: Duration? = Duration.ofSeconds(1)

    private val records = mutableListOf<JSONObject>()

    /** The SMS recorded so far, oldest first. */
    val sent: List<JSONObject> get() = synchronized(this) { records.toList() }
    private val boxes = ConcurrentHashMap<Int, BoxStandIn>()
    /** Carries the SMS to the boxes in turn; its thread ends when none is on the way. */
    private val boxClock = ScheduledThreadPoolExecutor(1) { Thread(it, "sms stand-in").apply { isDaemon = true } }
        .apply { setKeepAliveTime(1, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }

    /** The box of [device], as the reports it uploaded describe it. */
    fun box(device: Int): BoxStandIn = boxes.computeIfAbsent(device) { BoxStandIn(it).apply { recall(uploads(it, "stats"), uploads(it, "conf")) } }

    /** Answers the SMS routes; the caller has checked the session. */
    fun route(method: String, path: String, body: JSONObject): Pair<Int, JSONObject> = when {
        method == "POST" && path == "/api/secure/sms" -> send(body)
        method == "GET" -> synchronized(this) {
            val id = path.removePrefix("/api/secure/sms/").removeSuffix(".jsonld").toIntOrNull()
            records.firstOrNull { it.getInt("id") == id }?.let { 200 to JSONObject(it.toString()) }
        } ?: (404 to error("not_found", path))
        else -> 405 to error("method_not_allowed", method)
    }

    private fun send(body: JSONObject): Pair<Int, JSONObject> {
        val command = body.optString("smsContent").trim()
        if (command.isEmpty()) return 422 to error("invalid", "smsContent: this value should not be blank")
        val targets = body.optJSONArray("targets") ?: JSONArray()
        val devices = (0 until targets.length()).map { targets.optInt(it) }
        if (devices.isEmpty()) return 422 to error("invalid", "targets: no device")
        devices.firstOrNull { backend.fleet.get("/api/secure/devices/$it.jsonld", emptyList()) == null }
            ?.let { return 422 to error("invalid", "targets: unknown device $it") }
        val now = Instant.now()
        val created = synchronized(this) {
            devices.map { device ->
                val id = records.size + 1
                JSONObject().put("@id", "/api/secure/sms/$id").put("id", id).put("smsContent", command)
                    .put("device", "/api/secure/devices/$device").put("typePhoneNumber", body.optString("typePhoneNumber"))
                    .put("status", "queued").put("sentDate", iso(now))
                    .also { records += it; deliver(it, device, command) }
            }
        }
        return 201 to JSONObject().put("hydra:member", JSONArray(created)).put("hydra:totalItems", created.size)
    }

    /** Hands the SMS to the box once [answerAfter] has passed, and logs what the box uploads. */
    private fun deliver(record: JSONObject, device: Int, command: String) {
        val after = answerAfter ?: return
        boxClock.schedule({
            val now = Instant.now()
            synchronized(this) { record.put("status", "delivered").put("deliveredDate", iso(now)) }
            for (upload in box(device).answerSms(command, now) { uploads(device, it) }) {
                // A box names its files by the second; it never uploads two of a kind under one name.
                var at = now
                while (backend.uploads(device).any { it.fileName == name(at, upload.extension) }) at = at.plusSeconds(1)
                backend.addLog(device, name(at, upload.extension), upload.body, at)
            }
        }, after.toMillis(), TimeUnit.MILLISECONDS)
    }

    /** The texts [device] uploaded with [extension], newest first. */
    private fun uploads(device: Int, extension: String) =
        backend.uploads(device).filter { it.fileName.endsWith(".$extension") }.map { it.body }

    private fun name(at: Instant, extension: String) = STAMP.format(at.atOffset(ZoneOffset.UTC)) + ".$extension"

    private fun iso(at: Instant) = at.atOffset(ZoneOffset.UTC).withNano(0).toString()

    private fun error(code: String, detail: String) = JSONObject().put("error", code).put("detail", detail)

    private companion object {
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    }
}
