/*
 * Browses the LAN for the service type below and resolves each found service one at a time. Found
 * services are posted to the main thread and queued. resolveNext starts a resolve only when none
 * is in flight, and every outcome (failure, success or a throw) clears that flag and moves on to
 * the next one. stop unregisters discovery, empties the queue and bumps a generation counter, so
 * resolve results that arrive later are dropped. Results that carry a host address reach
 * onBoxFound on the main thread.
 */
package com.elsavik.link.boxlink

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.elsavik.link.util.AppLog
import kotlin.collections.ArrayDeque

/**
 * Finds boxes by browsing their DNS-SD service type on the LAN with the platform NsdManager.
 * Every resolved service is reported to [onBoxFound] on the main thread.
 */
class BoxDiscovery(context: Context, private val onBoxFound: (name: String, host: String, port: Int) -> Unit) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * First-in, first-out queue of found services still waiting to be resolved.
     */
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolveService call is outstanding; it keeps resolves strictly one after
     * another.
     */
    private var resolving = false
    /**
     * Each resolve captures this value. Example: a resolve starts at 0, stop raises it to 1, and
     * the late result sees 0 != 1 and returns without reporting or continuing.
     */
    private var resolveGeneration = 0

    @Suppress("DEPRECATION")
    fun start() {
        // Calling start again while a listener is registered does nothing.
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                AppLog.w(LOG, "mDNS discovery failed to start (NSD error $errorCode)")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                AppLog.d(LOG, "mDNS discovery stop failed (NSD error $errorCode)")
            }

            override fun onDiscoveryStarted(serviceType: String) {
                AppLog.d(LOG, "mDNS discovery started for $serviceType")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                AppLog.d(LOG, "mDNS discovery stopped")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Queued and resolved one at a time on the main thread.
                AppLog.d(LOG, "mDNS service found: '${serviceInfo.serviceName}', resolving")
                mainHandler.post {
                    pending.addLast(serviceInfo)
                    resolveNext()
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // Only logged; boxes already reported are not withdrawn.
                AppLog.d(LOG, "mDNS service lost: '${serviceInfo.serviceName}'")
            }
        }
        discoveryListener = listener
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            AppLog.w(LOG, "mDNS discoverServices threw ${e.javaClass.simpleName}: ${e.message}")
            // Clearing the listener lets a later start try again.
            discoveryListener = null
        }
    }

    fun stop() {
        discoveryListener?.let {
            try {
                nsdManager.stopServiceDiscovery(it)
            } catch (_: Exception) {
            }
        }
        discoveryListener = null
        pending.clear()
        resolving = false
        // Invalidates any resolve still in flight.
        resolveGeneration++
    }

    @Suppress("DEPRECATION")
    private fun resolveNext() {
        // A resolve is already running; its callback will pull this item later.
        if (resolving) return
        val serviceInfo = pending.removeFirstOrNull() ?: return
        resolving = true
        val generation = resolveGeneration
        try {
            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    AppLog.w(LOG, "mDNS resolve failed for '${info.serviceName}' (NSD error $errorCode)")
                    mainHandler.post {
                        // The result belongs to a session that stop ended.
                        if (generation != resolveGeneration) return@post
                        resolving = false
                        resolveNext()
                    }
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    mainHandler.post {
                        if (generation != resolveGeneration) return@post
                        resolving = false
                        // With no host address nothing is reported, but the queue still advances.
                        val host = info.host?.hostAddress
                        AppLog.i(LOG, "mDNS resolved '${info.serviceName}' → $host:${info.port}")
                        if (host != null) onBoxFound(info.serviceName, host, info.port)
                        resolveNext()
                    }
                }
            })
        } catch (e: Exception) {
            AppLog.w(LOG, "mDNS resolveService threw ${e.javaClass.simpleName}: ${e.message}")
            // A throwing resolveService must not stall the queue, so the next item is tried at
            // once.
            resolving = false
            resolveNext()
        }
    }

    companion object {
        const val SERVICE_TYPE = "_dvbcam._tcp."
        private const val LOG = "Discovery"
    }
}
