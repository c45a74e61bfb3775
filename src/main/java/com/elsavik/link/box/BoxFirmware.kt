package com.elsavik.link.box

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.stats.BoxIdentity
import com.elsavik.link.stats.StatsDocument
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.endpoint

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Which firmware updates a box needs. CORE5 and PW-BE are judged separately, each against its own
 * manifest, and each is sent as its own command.
 */
object BoxFirmware {

    data class Offer(val part: Part, val installed: String, val target: String) {
        /** Station command that installs this offer. */
        val command get() = if (part == Part.CORE5) "update core force $target" else "update pwbe $target"
    }

    enum class Part(val label: String) { CORE5("CORE5"), PWBE("PW-BE") }

    /** The CORE5 version offered to boxes. */
    const val CORE5 = "5.4.42"

    /** The update server: the setting `link.updates`, else the address given here. */
    private val HOST get() = endpoint("link.updates", "https://updates.example")
    private const val LOG = "Firmware"
    /** A pending update older than this is no longer treated as in flight. */
    const val WAIT_MS = 30 * 60 * 1000L

    @Volatile var pwbeLatest: String? = null
        private set
    /** true once the server hosts a manifest naming our CORE5 target, false when it does not,
     *  null until checked. CORE5 is only offered when this is true. */
    @Volatile var core5Published: Boolean? = null
        private set
    @Volatile private var checkedAt = 0L
    private const val CHECK_EVERY_MS = 60 * 60 * 1000L

    /** "5.4.3-rc2" -> [5,4,3]: leading digits of each dot-separated part, 0 when there are none. */
    private fun versionParts(v: String) = v.trim().substringBefore('-').substringBefore(' ')
        .split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /**
     * Compares numerically, part by part: "5.4.42" is newer than "5.4.5" (42 > 5), and "5.4"
     * equals "5.4.0" because missing parts count as 0. Anything after '-' is ignored, so
     * "5.4.3-rc2" equals "5.4.3".
     */
    fun compare(a: String, b: String): Int {
        val pa = versionParts(a)
        val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /**
     * Returns at most one offer per part, CORE5 first. A null identity yields nothing, and a part
     * is offered only when strictly older than the target.
     */
    fun offers(
        identity: BoxIdentity?,
        pwbeLatest: String? = this.pwbeLatest,
        core5Published: Boolean? = this.core5Published,
    ): List<Offer> {
        identity ?: return emptyList()
        return buildList {
            // CORE5: only offer once our target is published on the server.
            val coreFirmware = identity.coreFirmware
            // A core5Published of null, meaning not yet checked, counts the same as false.
            if (coreFirmware != null && core5Published == true
                && compare(coreFirmware, CORE5) < 0) add(Offer(Part.CORE5, coreFirmware, CORE5))
            // PW-BE: only offer a release newer than the installed one.
            val pwbeFirmware = identity.pwbeFirmware
            if (pwbeFirmware != null && pwbeLatest != null && compare(pwbeFirmware, pwbeLatest) < 0)
                add(Offer(Part.PWBE, pwbeFirmware, pwbeLatest))
        }
    }

    /** The version a part installed, or null when the box reported none or "unknown". */
    fun installed(doc: StatsDocument, part: Part): String? = when (part) {
        Part.CORE5 -> doc.info.core.firmwareVersion
        Part.PWBE -> doc.info.pwbe.firmwareVersion
    }.orEmpty().trim().takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) && it != "null" }

    /** Paints each offered installed version in the given colour, bold. */
    fun styled(label: String, offers: List<Offer>, colour: Int): CharSequence {
        if (offers.isEmpty()) return label
        val out = SpannableString(label)
        offers.forEach { o ->
            val needle = "${if (o.part == Part.CORE5) "core " else "PW-BE "}${o.installed}"
            // Only the first match is painted. An offer whose text does not appear in the label is
            // skipped.
            val i = label.indexOf(needle)
            if (i >= 0) {
                out.setSpan(ForegroundColorSpan(colour), i, i + needle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(StyleSpan(Typeface.BOLD), i, i + needle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return out
    }

    /** Fetches both manifests, at most hourly unless forced or no PW-BE version is known yet. */
    suspend fun refresh(force: Boolean = false) {
        // While pwbeLatest is still null, every call fetches again, even within the hour.
        if (!force && System.currentTimeMillis() - checkedAt < CHECK_EVERY_MS && pwbeLatest != null) return
        withContext(Dispatchers.IO) {
            // Each fetch catches its own failure, so a PW-BE error does not prevent the CORE5
            // check.
            val pwbeErr = runCatching {
                PhotoCdn.client.newCall(Request.Builder().url("$HOST/pw5-be/latest.json").build()).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    // A blank "version" is stored as null.
                    pwbeLatest = JSONObject(resp.body!!.string()).optString("version").takeIf { it.isNotBlank() }
                }
            }.exceptionOrNull()
            pwbeErr?.let { if (it !is CancellationException) AppLog.w(LOG, "pw5-be/latest.json: ${it.javaClass.simpleName}: ${it.message}") }
            // runCatching also catches cancellation, so it is rethrown to keep the coroutine
            // cancellable.
            if (pwbeErr is CancellationException) throw pwbeErr
            // CORE5 counts as published only when its manifest names our target version.
            val core5Err = runCatching {
                // A non-success response sets false. An exception instead leaves the previous
                // value in place.
                PhotoCdn.client.newCall(Request.Builder().url("$HOST/dvbcam-core5/$CORE5/manifest.json").build()).execute().use { resp ->
                    core5Published = resp.isSuccessful &&
                        JSONObject(resp.body!!.string()).optString("version") == CORE5
                }
            }.exceptionOrNull()
            core5Err?.let { if (it !is CancellationException) AppLog.w(LOG, "dvbcam-core5/$CORE5/manifest.json: ${it.javaClass.simpleName}: ${it.message}") }
            if (core5Err is CancellationException) throw core5Err
            // Stamped even when both fetches failed, so a failure waits for the next hourly check
            // unless forced or pwbeLatest is null.
            checkedAt = System.currentTimeMillis()
            AppLog.i(LOG, "server offers PW-BE ${pwbeLatest ?: "?"}, CORE5 $CORE5 " +
                if (core5Published == true) "published" else "not published")
        }
    }

    // --- in-flight tracking: one open update per device ---

    data class Pending(val part: Part, val target: String, val sentAtMs: Long)

    private const val PREFS = "box_firmware_updates"

    fun pending(ctx: Context, deviceId: Int): Pending? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // There is one record per device, and remember overwrites it. A record that no longer
        // parses reads as none.
        val raw = sp.getString("T-$deviceId", null) ?: return null
        val p = runCatching {
            val o = JSONObject(raw)
            Pending(Part.valueOf(o.getString("part")), o.getString("target"), o.getLong("sentAt"))
        }.getOrNull() ?: return null
        // An expired record reads as none but stays stored until forget or a later remember.
        return p.takeIf { System.currentTimeMillis() - it.sentAtMs < WAIT_MS }
    }

    fun remember(ctx: Context, deviceId: Int, p: Pending) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("T-$deviceId", JSONObject().put("part", p.part.name)
                .put("target", p.target).put("sentAt", p.sentAtMs).toString()).apply()
    }

    fun forget(ctx: Context, deviceId: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("T-$deviceId").apply()
    }
}
