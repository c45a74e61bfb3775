package com.elsavik.link

import android.net.ConnectivityManager
import java.net.Inet4Address
import android.net.LinkProperties
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNsdManager

/*
 * The box in the field, as the phone's mDNS and Wi-Fi meet it while a Host runs (registered for
 * every test in robolectric.properties): a search for the box service finds the Host's box, and
 * resolving it gives its address and port; a request for the box's hotspot, by its SSID and
 * passphrase, is met by a network whose DHCP server is the box.
 */

private val main get() = Handler(Looper.getMainLooper())

@Implements(NsdManager::class)
class ShadowFieldNsd : ShadowNsdManager() {
    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, listener)
        val box = Host.field?.box ?: return
        if (serviceType.trimEnd('.') != SERVICE) return
        main.post { listener.onServiceFound(NsdServiceInfo().apply { serviceName = "T-${box.tNumber}"; this.serviceType = serviceType }) }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        super.resolveService(serviceInfo, listener)
        val box = Host.field?.box?.takeIf { serviceInfo.serviceName == "T-${it.tNumber}" } ?: return
        main.post { listener.onServiceResolved(serviceInfo.apply { host = InetAddress.getByName(box.host); port = box.port }) }
    }

    private companion object {
        const val SERVICE = "_dvbcam._tcp"
    }
}

@Implements(ConnectivityManager::class)
class ShadowFieldWifi : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, callback, timeoutMs)
        val host = Host.field ?: return
        val wifi = (request.networkSpecifier as? WifiNetworkSpecifier)?.wifiConfiguration ?: return
        if (wifi.SSID != "\"${host.box.config["wifi.ssid"]}\"" || wifi.preSharedKey != "\"${host.gatt.passphrase}\"") return
        val network = ShadowNetwork.newInstance(30)
        setLinkProperties(network, LinkProperties().apply { dhcpServerAddress = InetAddress.getByName(host.box.host) as Inet4Address })
        main.post { callback.onAvailable(network) }
    }
}
