package com.elsavik.link.util

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response

/**
 * Logs every OkHttp call it is attached to as one line, at a level that
 * reflects how it went: DEBUG for a normal or cancelled call, INFO for a slow
 * one, WARN for a failure.
 *
 * ```
 * GET /api/items?page=2 → 200 18.4 KB in 1.31s · dns 12ms (2 addr) · connect ✓ 203.0.113.5:443 140ms · tls 310ms · ttfb 1.20s
 * POST /api/items ✗ cancelled after 412ms during response · dns 9ms (1 addr) · connect ✓ 203.0.113.5:443 140ms · sent 2.1 KB
 * ```
 *
 * A failed call names the exception class and message and the phase it
 * reached.
 */
internal class HttpTrace private constructor(private val record: Record) : EventListener() {

  /**
   * Each call gets its own Record from Factory.create, so this listener's mutable timeline belongs
   * to a single call.
   */
  override fun callStart(call: Call) =
    record.start(call.request().method, target(call.request().url))

  override fun dnsStart(call: Call, domainName: String) = record.dnsStart(domainName)
  override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
    record.dnsEnd(inetAddressList.size)

  override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
    record.connectStart(endpoint(inetSocketAddress))

  override fun secureConnectStart(call: Call) = record.tlsStart()
  override fun secureConnectEnd(call: Call, handshake: Handshake?) = record.tlsEnd()

  override fun connectEnd(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: Protocol?,
  ) = record.connectEnd(failure = null)

  override fun connectFailed(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: Protocol?,
    ioe: IOException,
  ) = record.connectEnd(ioe)

  override fun connectionAcquired(call: Call, connection: Connection) = record.acquired()

  override fun requestBodyEnd(call: Call, byteCount: Long) = record.sent(byteCount)
  override fun responseHeadersStart(call: Call) = record.waiting()

  override fun responseHeadersEnd(call: Call, response: Response) =
    record.headers(response.code)

  override fun responseBodyEnd(call: Call, byteCount: Long) = record.received(byteCount)

  override fun callEnd(call: Call) = emit(record.finish(failure = null))

  override fun callFailed(call: Call, ioe: IOException) = emit(record.finish(failure = ioe))

  /** One outcome = one log line. */
  private fun emit(line: Line) {
    AppLog.at(line.priority, LOG, line.text)
  }

  data class Line(val priority: Int, val text: String)

  /** Timeline of one call, turned into a [Line] by [finish]. */
  internal class Record(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {

    private var method = ""
    private var target = ""
    private var startedAt = 0L

    private var dnsStartedAt = 0L
    // -1 marks a phase whose events never fired, and finish leaves that field out of the line. The
    // same applies to tlsMs, ttfbMs, receivedBytes and sentBytes.
    private var dnsMs = -1L
    private var addresses = 0

    private var connectStartedAt = 0L
    private var connecting: String? = null
    private val connects = mutableListOf<String>()

    private var tlsStartedAt = 0L
    private var tlsMs = -1L

    /** Time from the call start to the response headers. */
    private var ttfbMs = -1L

    // Stays 0 when no response headers arrived. Only failure lines can omit it, because they print
    // no code.
    private var code = 0
    private var receivedBytes = -1L
    private var sentBytes = -1L

    /** No connect event fired → the call reused a pooled connection. */
    private var pooled = false

    /** Last phase reached; named when the call fails. */
    var phase = "start"
      private set

    fun start(method: String, target: String) {
      this.method = method
      this.target = target
      startedAt = clock()
      phase = "start"
    }

    fun dnsStart(host: String) {
      dnsStartedAt = clock()
      phase = "dns $host"
    }

    fun dnsEnd(count: Int) {
      // DNS lookups can repeat within one call — accumulate rather than
      // overwrite, starting from 0 instead of the unset −1.
      dnsMs = dnsMs.coerceAtLeast(0) + clock() - dnsStartedAt
      addresses += count
    }

    fun connectStart(endpoint: String) {
      connecting = endpoint
      connectStartedAt = clock()
      phase = "connect $endpoint"
    }

    fun tlsStart() {
      tlsStartedAt = clock()
      phase = "tls"
    }

    fun tlsEnd() {
      // Only the last handshake's duration is kept, unlike dnsMs, which accumulates.
      tlsMs = clock() - tlsStartedAt
    }

    fun connectEnd(failure: IOException?) {
      // A connect end with no pending connectStart is ignored. Clearing connecting afterwards
      // records each attempt exactly once.
      val endpoint = connecting ?: return
      val elapsed = AppLog.elapsed(clock() - connectStartedAt)
      connects += if (failure == null) "✓ $endpoint $elapsed"
      else "✗ $endpoint $elapsed ${failure.javaClass.simpleName}"
      connecting = null
    }

    fun acquired() {
      // If we never saw a connect attempt, this call rode an existing socket.
      if (connects.isEmpty()) pooled = true
      phase = "request"
    }

    fun sent(bytes: Long) {
      sentBytes = bytes
    }

    fun waiting() {
      phase = "response"
    }

    fun headers(code: Int) {
      // Measured from call start, so this includes DNS, connect and TLS time.
      ttfbMs = clock() - startedAt
      this.code = code
      phase = "body"
    }

    fun received(bytes: Long) {
      receivedBytes = bytes
    }

    fun finish(failure: IOException?): Line {
      val total = clock() - startedAt
      // Cancellation is recognised only by the exact message "Canceled". It is logged at DEBUG,
      // not WARN.
      val cancelled = failure is IOException && failure.message == "Canceled"

      val text = buildString {
        append(method).append(' ').append(target)
        when {
          cancelled -> append(" ✗ cancelled after ").append(AppLog.elapsed(total))
            .append(" during ").append(phase)
          failure != null -> append(" ✗ ").append(failure.javaClass.simpleName)
            .append(": ").append(failure.message)
            .append(" after ").append(AppLog.elapsed(total))
            .append(" during ").append(phase)
          else -> {
            append(" → ").append(code)
            // The size is omitted when responseBodyEnd never fired.
            if (receivedBytes >= 0) append(' ').append(bytes(receivedBytes))
            append(" in ").append(AppLog.elapsed(total))
          }
        }

        if (dnsMs >= 0) append(" · dns ").append(AppLog.elapsed(dnsMs))
          .append(" (").append(addresses).append(" addr)")
        if (connects.isNotEmpty()) append(" · connect ").append(connects.joinToString(", "))
        else if (pooled) append(" · pooled")
        if (tlsMs >= 0) append(" · tls ").append(AppLog.elapsed(tlsMs))
        if (ttfbMs >= 0) append(" · ttfb ").append(AppLog.elapsed(ttfbMs))
        // Zero-byte and absent request bodies are both left out.
        if (sentBytes > 0) append(" · sent ").append(bytes(sentBytes))
      }

      val priority = when {
        cancelled -> Log.DEBUG
        failure != null -> Log.WARN
        // The boundary counts as slow: exactly 2000 ms logs at INFO.
        total >= SLOW_MS -> Log.INFO
        else -> Log.DEBUG
      }
      return Line(priority, text)
    }
  }

  companion object Factory : EventListener.Factory {
    private const val LOG = "Http"

    /** Calls at least this long are logged at INFO instead of DEBUG. */
    const val SLOW_MS = 2_000L

    /** Field names whose *values* must not reach logcat. */
    private val SECRET = Regex("token|password|secret|key|auth", RegexOption.IGNORE_CASE)

    /** Caps a long param list; otherwise it dwarfs the useful fields. */
    private const val MAX_QUERY = 64

    override fun create(call: Call): EventListener = HttpTrace(Record())

    fun target(url: HttpUrl): String {
      val host = url.host.removeSuffix(".service.example")
      // The port is shown only when it differs from the scheme's default. https on 443 shows
      // nothing; 8443 shows ":8443".
      val port = if (url.port != HttpUrl.defaultPort(url.scheme)) ":${url.port}" else ""

      // Param names and values are logged, except values of secret-looking
      // params, which are replaced with "…".
      val query = url.queryParameterNames.joinToString("&") { name ->
        val value = if (SECRET.containsMatchIn(name)) "…"
        else url.queryParameterValues(name).joinToString(",")
        "$name=$value"
      }.let {
        when {
          it.isEmpty() -> ""
          // The cut counts characters of the joined string, so it can split a name or value.
          // Anything over 64 keeps 64 characters plus "…".
          it.length > MAX_QUERY -> "?${it.take(MAX_QUERY)}…"
          else -> "?$it"
        }
      }

      return "$host$port${url.encodedPath}$query"
    }

    fun endpoint(address: InetSocketAddress): String {
      // An unresolved address has no InetAddress, so the host string is used instead.
      val ip = address.address?.hostAddress ?: address.hostString
      val v6 = ip.contains(':')
      // IPv6 is bracketed so the port's colon stays distinct, e.g. "[2001:db8::1]:443".
      return if (v6) "[$ip]:${address.port}" else "$ip:${address.port}"
    }

    fun bytes(n: Long): String = when {
      n < 1024 -> "$n B"
      n < 100 * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
      // Integer division truncates: 204800 gives "200 KB". Smaller sizes keep a decimal (18841
      // gives "18.4 KB"), and 1572864 gives "1.5 MB".
      n < 1024 * 1024 -> "${n / 1024} KB"
      else -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024.0))
    }
  }
}

/** Attaches [HttpTrace] to this client builder. */
internal fun OkHttpClient.Builder.traced(): OkHttpClient.Builder =
  eventListenerFactory(HttpTrace)
