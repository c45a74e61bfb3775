package com.elsavik.link.boxlink

import com.elsavik.link.util.AppLog
import java.io.IOException

/**
 * The single live link to a box, shared app-wide so every screen finds the same session.
 * When the session was opened through the box's hotspot, it also holds that [wifi] joiner.
 */
object BoxSession {
    /** The session to the box, or null when nothing is connected. */
    @Volatile
    var api: BoxApi? = null
        private set

    /** True while [api] is only usable for configuration; reset whenever a session is opened
     *  or closed. */
    var offlineConfiguration = false

    /** The joined hotspot network, or null. */
    @Volatile
    var wifi: WifiJoiner? = null

    val isConnected: Boolean
        // connected means there is a session with a token
        get() = api?.token != null

    /**
     * The configuration session, but only while it is the box whose t-number is [deviceId].
     */
    fun configurationApi(deviceId: Int): BoxApi? {
        val api = api ?: return null
        if (!offlineConfiguration || !isConnected) return null
        // "T-123" gives 123; a host-address or "?" fallback doesn't parse, so no session is
        // returned.
        val parsed = boxName.removePrefix("T-").toIntOrNull() ?: return null
        return api.takeIf { parsed == deviceId }
    }

    /** Display name of the box we're talking to — its t-number when we have it. */
    val boxName: String
        get() = api?.boxIdentity?.optString("tNumber")?.takeIf { it.isNotBlank() && it != "null" }
            ?: api?.host ?: "?"

    /** Open (or replace) the live session. If the previous session was a different box, close it
     * on the box side off the caller's thread (closeSession is a blocking network call).
     *
     * [wifi] is the hotspot network this session was opened through, or null when none was
     * joined. When it differs from the one a previous session held, that one is left too. */
    fun open(api: BoxApi, wifi: WifiJoiner? = null) {
        AppLog.i("Session", "box session opened with ${api.boxIdentity.optString("tNumber").ifBlank { api.host }} " +
            "at ${api.host}:${api.port} (${if (wifi != null) "via the box's hotspot" else "shared network"})")
        // Read before the fields are overwritten; the close below needs the old session and
        // joiner.
        val previousApi = this.api
        val previousWifi = this.wifi
        this.api = api
        this.offlineConfiguration = false
        this.wifi = wifi
        // Losing the hotspot closes the session, as long as it is still this session's joiner.
        wifi?.onLost = {
            if (BoxSession.wifi === wifi) {
                AppLog.w("Session", "box hotspot lost, session closed on the phone")
                close()
            }
        }
        // Only a different box (other host or t-number) is closed; reopening the same box keeps
        // its box-side session.
        if (previousApi != null && (previousApi !== api &&
                (previousApi.host != api.host ||
                 previousApi.boxIdentity.optString("tNumber") != api.boxIdentity.optString("tNumber")))
        ) {
            // closeSession blocks on the network, so it runs on its own thread, never the
            // caller's.
            Thread {
                AppLog.i("Session", "closing the link left open with ${previousApi.host}")
                try {
                    previousApi.closeSession()
                } catch (e: Exception) {
                    // best-effort
                    AppLog.w("Session", "the box left behind did not answer the close: ${e.message}")
                }
                // The previous hotspot is left when the new session doesn't use it.
                if (previousWifi !== wifi) previousWifi?.leave()
            }.start()
        } else if (previousWifi !== wifi) {
            previousWifi?.leave()
        }
    }

    /** Close the box-side link (`closeSession`), then drop the session locally. */
    fun disconnect() {
        // Without a session, close() still runs so a joined hotspot is left.
        val current = api ?: return close()
        try {
            current.closeSession()
        } catch (e: IOException) {
            AppLog.d("Session", "box-side session close failed (link already gone): ${e.message}")
        }
        // Skipped if open() installed another session during the blocking close, so the new one
        // isn't dropped.
        if (api === current) close()
    }

    /** Drop the session locally and leave the joined hotspot. */
    fun close() {
        if (api != null) AppLog.i("Session", "box session closed")
        api = null
        offlineConfiguration = false
        wifi?.leave()
        wifi = null
    }
}
