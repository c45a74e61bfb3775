package com.elsavik.link.config

import android.content.Context

import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.traced

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a command to a device over one of two [Channel]s and reports the [Outcome].
 *
 *  - [Channel.DIRECT] talks to this phone's local session with the box.
 *  - [Channel.SMS] asks the backend to deliver the command to the device by SMS.
 */
object CommandChannel {

    private const val LOG = "Command"
    private val API get() = BackendApi.API

    private val JSON = "application/json".toMediaTypeOrNull()
    /**
     * callTimeout equals readTimeout, so a whole SMS request, connect included, is capped at 30
     * seconds.
     */
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().dns(ResilientDns).traced()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build() }

    enum class Channel { DIRECT, SMS }

    sealed class Outcome {
        /** The box answered the command directly. */
        data class Executed(val response: String) : Outcome()
        data class Failed(val reason: String) : Outcome()
        /** The server accepted the SMS; [reference] is its id, or "sent" when none was returned. */
        data class Queued(val reference: String) : Outcome()
    }

    /** What may be attempted for a device: direct needs a local session, sms needs an account. */
    fun available(deviceId: Int?): List<Channel> = buildList {
        if (deviceId != null && BoxSession.configurationApi(deviceId) != null) add(Channel.DIRECT)
        // SMS needs a positive id, while DIRECT accepts any non-null id with a local configuration
        // API.
        if (deviceId != null && deviceId > 0 && BackendSession.isLoggedIn()) add(Channel.SMS)
    }

    /**
     * [assigned] selects the phone number type the server uses for an SMS: "auto" when set,
     * "fr" otherwise.
     */
    suspend fun send(
        ctx: android.content.Context,
        command: String,
        channel: Channel,
        deviceId: Int,
        assigned: Boolean = true,
    ): Outcome = withContext(Dispatchers.IO) {
        // Both paths make blocking calls, hence the IO dispatcher.
        when (channel) {
            Channel.DIRECT ->
                if (BoxSession.configurationApi(deviceId) == null)
                    Outcome.Failed("Direct control requires this box to be in offline mode.")
                else direct(command)
            Channel.SMS ->
                if (!BackendSession.ensureOpen()) Outcome.Failed("Session expired — sign in again.")
                else sms(command, deviceId, assigned)
        }
    }

    private fun direct(command: String): Outcome {
        val api = BoxSession.api ?: return Outcome.Failed("no local session with the box")
        return try {
            val result = api.sendCommand(command)
            val status = result.optString("status").ifBlank { "sent" }
            AppLog.i(LOG, "direct '$command' → $status")
            // "status" is only logged; when "result" is blank the whole JSON reply is returned
            // instead.
            Outcome.Executed(result.optString("result").ifBlank { result.toString() })
        } catch (e: Exception) {
            AppLog.w(LOG, "direct '$command' failed: ${e.javaClass.simpleName}: ${e.message}")
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun sms(command: String, deviceId: Int, assigned: Boolean): Outcome {
        if (deviceId <= 0) return Outcome.Failed("no box selected")
        val token = BackendSession.token ?: return Outcome.Failed("signed out")

        val body = JSONObject()
            .put("smsContent", command)
            .put("targets", JSONArray().put(deviceId))
            .put("targetType", "device_id")
            .put("typePhoneNumber", if (assigned) "auto" else "fr")

        val req = Request.Builder()
            .url("$API/secure/sms")
            .post(body.toString().toRequestBody(JSON))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $token")
            .build()

        // Only IOException is turned into Failed here; other exceptions reach the caller.
        return try {
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Prefers "detail", then "message". A non-JSON error body leaves this empty,
                    // so the reason falls back to "HTTP <code>".
                    val detail = runCatching {
                        JSONObject(raw).let { it.optString("detail").ifBlank { it.optString("message") } }
                    }.getOrNull().orEmpty()
                    AppLog.w(LOG, "SMS '$command' to T-$deviceId refused: HTTP ${resp.code} ${detail.take(160)}")
                    // Returning from inside use still closes the response.
                    return Outcome.Failed(detail.ifBlank { "HTTP ${resp.code}" })
                }
                // The response may be a list of created SMS, a single one, or a hydra collection.
                val id = runCatching {
                    val text = raw.trim()
                    when {
                        // For a list, only the first created SMS is reported. An element without
                        // "id" yields "0", not null.
                        text.startsWith("[") -> JSONArray(text).optJSONObject(0)?.optInt("id")?.toString()
                        // For an object, a positive top-level "id" wins; optInt returns 0 when
                        // "id" is missing, so the takeIf makes it fall through to the first
                        // "hydra:member" entry.
                        text.startsWith("{") -> JSONObject(text).let { o ->
                            o.optInt("id", 0).takeIf { it > 0 }?.toString()
                                ?: o.optJSONArray("hydra:member")?.optJSONObject(0)?.optInt("id")?.toString()
                        }
                        else -> null
                    }
                }.getOrNull()
                AppLog.i(LOG, "SMS '$command' to T-$deviceId queued (sms ${id ?: "sent"})")
                Outcome.Queued(id ?: "sent")
            }
        } catch (e: IOException) {
            AppLog.w(LOG, "SMS '$command' failed: ${e.javaClass.simpleName}: ${e.message}")
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
