package com.elsavik.link.boxlink

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.elsavik.link.util.AppLog
import java.net.Inet4Address

/**
 * Joins the box's own Wi-Fi access point. Android 10+ only — it uses `WifiNetworkSpecifier`
 * to request the network by SSID/passphrase; the system shows a confirmation dialog.
 */
class WifiJoiner(context: Context) {
    private val connectivity = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** The joined hotspot, once onAvailable fired. */
    @Volatile
    var network: Network? = null
        private set

    /** Posted to the main thread when the joined network is lost. Cleared by [leave]. */
    @Volatile
    var onLost: (() -> Unit)? = null

    /**
     * Request [ssid]/[passphrase]. [onJoined] gets the network and its gateway (the box's
     * address, or null) on the main thread. [onFailed] gets an error code when the join is
     * refused, times out or the request can't be made.
     */
    fun join(ssid: String, passphrase: String, onJoined: (Network, String?) -> Unit, onFailed: (String) -> Unit) {
        // WifiNetworkSpecifier exists only from API 29. onFailed here runs on the caller's thread,
        // not posted to main.
        if (Build.VERSION.SDK_INT < 29) {
            AppLog.w("Wifi", "hotspot join needs Android 10+ (API ${Build.VERSION.SDK_INT})")
            onFailed("wifi_specifier_requires_android_10")
            return
        }
        // This also clears onLost, so a holder must set it again after a new join.
        leave() // at most one join in flight

        AppLog.i("Wifi", "joining hotspot '$ssid' (WifiNetworkSpecifier, 30 s timeout — the system dialog must be accepted)")
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(passphrase)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Ensures only one of onJoined/onFailed is delivered per join, even if onAvailable fires
        // again after a reconnect.
        var delivered = false
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Updated before the delivered check, so a re-available network still replaces a
                // stale handle.
                this@WifiJoiner.network = network
                val link = connectivity.getLinkProperties(network)
                // the phone's own IPv4 address on the hotspot, for the log
                val linkIp = link?.linkAddresses?.firstNotNullOfOrNull { (it.address as? Inet4Address)?.hostAddress }
                AppLog.i("Wifi",
                    "hotspot link: iface=${link?.interfaceName} phoneIp=$linkIp (box traffic pinned per request, process left on the default network)")
                if (delivered) return
                delivered = true
                val gateway = gatewayOf(link)
                AppLog.i("Wifi", "hotspot network $network available, gateway (= the box) $gateway")
                mainHandler.post { onJoined(network, gateway) }
            }

            override fun onUnavailable() {
                AppLog.w("Wifi", "hotspot join refused or timed out (dialog declined, wrong passphrase, or the box's AP is not up)")
                if (delivered) return
                delivered = true
                mainHandler.post { onFailed("wifi_join_refused_or_timeout") }
            }

            override fun onLost(network: Network) {
                AppLog.w("Wifi", "hotspot network $network lost")
                this@WifiJoiner.network = null
                // onLost is read when the loss happens, so a handler cleared by leave() is not
                // posted.
                onLost?.let { mainHandler.post(it) }
            }
        }
        callback = networkCallback
        try {
            // With a timeout, onUnavailable fires if no match within JOIN_TIMEOUT_MS (30 000 ms =
            // 30 s).
            connectivity.requestNetwork(request, networkCallback, JOIN_TIMEOUT_MS)
        } catch (e: Exception) {
            AppLog.w("Wifi", "requestNetwork failed: ${e.javaClass.simpleName}: ${e.message}")
            // Nothing was registered, so leave() has nothing to unregister; onFailed runs on the
            // caller's thread.
            callback = null
            onFailed("wifi_request_failed")
        }
    }

    /** Unregister the network request and forget the joined network. Idempotent. */
    fun leave() {
        callback?.let {
            AppLog.i("Wifi", "leaving the hotspot network")
            try {
                connectivity.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        callback = null
        network = null
        onLost = null
    }

    /** The hotspot's gateway = the box. API 30+ exposes dhcpServerAddress directly; otherwise
     * the default IPv4 route's gateway, else any IPv4 gateway that isn't the wildcard address. */
    private fun gatewayOf(props: LinkProperties?): String? {
        if (props == null) return null
        // R is API 30, where dhcpServerAddress is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            props.dhcpServerAddress?.hostAddress?.let { return it }
        }
        props.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress?.let { return it }
        return props.routes.firstOrNull { it.gateway is Inet4Address && !it.gateway.isAnyLocalAddress }
            ?.gateway?.hostAddress
    }

    companion object {
        private const val LOG = "Wifi"
        // how long the system dialog + association may take before onUnavailable
        private const val JOIN_TIMEOUT_MS = 30_000
    }
}
