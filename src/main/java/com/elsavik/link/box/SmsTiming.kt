package com.elsavik.link.box

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * One human line about an sms's journey: when we accepted it, the status
 * it sits in now, each server-recorded moment with its gap from
 * acceptance, and the moment the box answered. Example:
 *
 *   sms abc: accepted 07:28:35, status DELIVERED,
 *   queue 07:28:51 (+16 s), deliveredToPhone 07:28:55 (+20 s),
 *   box answered 07:31:40 (+185 s)
 *
 * Pure: formatting only, no Android dependency. Fields the server didn't
 * send are skipped; a non-positive box answer is treated as absent.
 */
object SmsTiming {

    /** Clock columns are rendered in the given zone as bare HH:mm:ss. */
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")

    fun describe(
        smsId: String,
        acceptedAtMs: Long,
        sms: JSONObject?,
        boxAnsweredAtMs: Long?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        fun clockAt(ms: Long): String = CLOCK.format(Instant.ofEpochMilli(ms).atZone(zone))
        fun elapsed(ms: Long): String {
            // Integer division truncates toward zero, so 16,900 ms gives "+16 s" and -1,500 ms
            // gives "-1 s", with the sign coming from s itself. -500 ms prints "0 s".
            val s = (ms - acceptedAtMs) / 1000
            return (if (ms >= acceptedAtMs) "+" else "") + "$s s"
        }

        val parts = mutableListOf("accepted ${clockAt(acceptedAtMs)}")
        if (sms != null) {
            // A JSON null reads back from optString as the text "null", so it is dropped like a
            // missing status.
            sms.optString("status").takeIf { it.isNotBlank() && it != "null" }
                ?.let { parts.add("status $it") }
            for ((key, ms) in dates(sms)) {
                parts.add("$key ${clockAt(ms)} (${elapsed(ms)})")
            }
        } else {
            parts.add("server record unreadable")
        }
        // Zero or negative means there is no answer.
        boxAnsweredAtMs?.takeIf { it > 0 }?.let {
            parts.add("box answered ${clockAt(it)} (${elapsed(it)})")
        }
        return "sms $smsId: ${parts.joinToString()}"
    }

    /** Every `*Date` / `*At` timestamp on the record, parsed to epoch
     *  millis and returned oldest-first; keys that don't parse are
     *  ignored. */
    fun dates(sms: JSONObject): List<Pair<String, Long>> {
        val keys = sms.keys()
        return buildList {
            for (key in keys) {
                if (!key.endsWith("Date") && !key.endsWith("At")) continue
                val raw = sms.optString(key)
                if (raw.isBlank() || raw == "null") continue
                // Only ISO-8601 text with an offset parses. Epoch numbers and local times fail and
                // are skipped.
                runCatching { Pair(key, OffsetDateTime.parse(raw).toInstant().toEpochMilli()) }
                    .getOrNull()?.let { add(it) }
            }
        }.sortedBy { it.second }
    }
}
