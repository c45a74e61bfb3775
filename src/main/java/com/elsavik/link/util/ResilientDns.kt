package com.elsavik.link.util

import android.content.Context
import android.content.SharedPreferences
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Resolves hostnames with the system resolver first. The last successful answer for each hostname is kept in memory and on disk; when the system resolver fails, that answer is reused
 * (IPv4 first) and the resolver is bypassed for [SKIP_MS]. Only a hostname with no remembered answer goes to a DNS-over-HTTPS service (Cloudflare, bootstrapped from its numeric IPs).
 */
object ResilientDns : Dns {

    private const val PREFS = "resilient_dns"

    /**
     * Set by [init]; answers remembered before that point are kept in memory only.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    private val known = ConcurrentHashMap<String, List<InetAddress>>()

    private val failedAt = ConcurrentHashMap<String, Long>()

    /**
     * How long the system resolver is bypassed after a lookup fails, before it is tried again.
     */
    const val SKIP_MS = 30_000L

    /**
     * Built on first use only. The bootstrap addresses let the client reach the service without
     * the system resolver that just failed.
     */
    private val overHttps: DnsOverHttps by lazy {
        DnsOverHttps.Builder()
                .client(OkHttpClient.Builder().traced().build())
                .url(endpoint("link.doh", "https://1.1.1.1/dns-query").toHttpUrl())
                .bootstrapDnsHosts(
                        InetAddress.getByName(endpoint("link.doh", "https://1.1.1.1").toHttpUrl().host),
                        InetAddress.getByName(endpoint("link.doh", "https://1.0.0.1").toHttpUrl().host),
                )
                .build()
    }

    /**
     * Loads the hostnames remembered by earlier runs, so the first DNS failure of a cold start can still be answered.
     */
    fun init(context: Context) {
        val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        var restored = 0
        for ((host, value) in store.all) {
            val raw = (value as? String).orEmpty()
            val addresses = raw
                    .split(',')
                    .filter { it.isNotBlank() }
                    .mapNotNull { runCatching { InetAddress.getByAddress(host, InetAddress.getByName(it).address) }.getOrNull() }
            if (addresses.isNotEmpty()) {
                known[host] = addresses
                restored++
            }
        }
        if (restored > 0) {
            AppLog.d("Dns", "$restored host(s) remembered from the last run")
        }
    }

    /**
     * Resolves [hostname]. While a remembered answer exists and the system resolver failed less than [SKIP_MS] ago, the remembered answer is returned without asking the resolver.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val backup = known[hostname]
        val lastFailure = failedAt[hostname]
        // The bypass needs both a remembered answer and a failure less than SKIP_MS ago. A failure
        // at t=0 skips the resolver up to t=29 999 ms.
        if (backup != null && lastFailure != null && System.currentTimeMillis() - lastFailure < SKIP_MS) {
            return preferIpv4(backup)
        }
        return try {
            val answers = Dns.SYSTEM.lookup(hostname)
            if (answers.isNotEmpty()) {
                // Kept so a later resolver failure can fall back to it.
                remember(hostname, answers)
            }
            // A success clears the failure mark, so the next failure starts a fresh bypass window.
            if (failedAt.remove(hostname) != null) {
                AppLog.i("Dns", "$hostname: resolver back")
            }
            answers
        } catch (systemError: UnknownHostException) {
            // A remembered answer is reused and the resolver skipped for a while; without one, DNS over HTTPS is tried.
            val remembered = known[hostname]
            if (remembered != null) {
                failedAt[hostname] = System.currentTimeMillis()
                AppLog.w("Dns", "$hostname: resolver failed (${systemError.message}) — reusing ${remembered.size} known address(es), IPv4 first, resolver bypassed 30 s")
                return preferIpv4(remembered)
            }
            // If DNS over HTTPS throws or returns nothing, the original resolver error is
            // rethrown.
            runCatching { overHttps.lookup(hostname) }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        AppLog.w("Dns", "$hostname: resolver failed (${systemError.message}) — resolved over HTTPS instead (${it.size} address(es))")
                        remember(hostname, it)
                    }
                    ?: throw systemError
        }
    }

    /**
     * IPv4 addresses first, each family keeping its original order.
     */
    fun preferIpv4(addresses: List<InetAddress>): List<InetAddress> {
        val (v4, rest) = addresses.partition { it is Inet4Address }
        return v4 + rest
    }

    private fun remember(host: String, addresses: List<InetAddress>) {
        // The memory entry is always replaced, but disk is written only when the textual addresses
        // differ, so repeated identical answers cause no preference writes.
        val changed = known.put(host, addresses)?.map { it.hostAddress } != addresses.map { it.hostAddress }
        if (!changed) {
            return
        }
        // Stored as comma-separated textual addresses, the format init splits. Before init, prefs
        // is null and nothing is persisted.
        prefs?.edit()?.putString(host, addresses.mapNotNull { it.hostAddress }.joinToString(","))?.apply()
    }
}
