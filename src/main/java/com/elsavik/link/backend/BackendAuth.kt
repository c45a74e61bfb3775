/*
 * Runs a login against the backend and decides from the returned JWT whether the user may open a
 * session. Each of the three public entry points logs, calls a private request function on the IO
 * dispatcher and logs the resulting Outcome. Every request function posts a JSON body through the
 * shared lazy client and maps the HTTP status to Denied or Unreachable. A token that gets through
 * is passed to evaluateToken. It decodes the token payload, checks expiry, fetches the user record
 * and checks employment status and group. Callers start with authenticate and continue with
 * verifyMfaCode when it returns MfaRequired. A refresh token from Granted goes to refreshSession.
 */
package com.elsavik.link.backend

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
import org.json.JSONObject

/**
 * Authenticates against the remote backend.
 *
 * Login flow:
 *  1. POST /api/secure/login with { "username", "password" }
 *     → 200 { "token": "eyJ..." }   — fully authenticated (no MFA)
 *     → 200 { "verification_token" } — MFA code needed
 *  2. Load the user by the id from the token payload (GET /api/secure/users/{id})
 *     and read employee.groupService.serial
 *  3. Grant only if serial in ALLOWED_GROUPS
 */
object BackendAuth {

    /**
     * A custom getter, so BackendApi.BASE is read again on every request rather than captured
     * once.
     */
    private val BACKEND_BASE get() = BackendApi.BASE
    private const val LOG = "Backend"

    /**
     * evaluateToken matches serials against this set exactly and case-sensitively, so a blank or
     * lower-case serial never matches.
     */
    private val ALLOWED_GROUPS = setOf(
        "INSTALL", "MANUFACTURING", "PRODUCTION", "HARDWARE", "FIRMWARE", "SYSADMIN"
    )

    /**
     * Built on first use and then shared by every request in this object, including the blocking
     * user lookup.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns).traced()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val JSON_MEDIA = "application/json".toMediaTypeOrNull()

    // ── Результат логина ──────────────────────────────────────────────────────

    sealed class Outcome {
        /** Сессия открыта: JWT принят. */
        data class Granted(
            val username: String,
            val group: String,
            val token: String,
            val refreshToken: String?,
            val expiresAt: Long,           // Unix ms, 0 = не известно
        ) : Outcome()

        /** Сервер требует MFA-код. */
        data class MfaRequired(val verificationToken: String) : Outcome()

        /** Логин/пароль неверны, не сотрудник, группа не в списке, токен истёк. */
        data class Denied(val reason: String) : Outcome()

        /** Сбой сети/таймаут/5xx или непригодный ответ. */
        data class Unreachable(val detail: String) : Outcome()
    }

    /** Шаг 1: логин и пароль. */
    suspend fun authenticate(username: String, password: String): Outcome {
        AppLog.i(LOG, "login for '$username' (POST /api/secure/login)")
        val outcome = login(username, password)
        logOutcome("login", outcome)
        return outcome
    }

    /** Шаг 2: подтверждение MFA-кодом. */
    suspend fun verifyMfaCode(code: String, verificationToken: String): Outcome {
        AppLog.i(LOG, "MFA verification (POST /api/auth/verify)")
        val outcome = verifyMfa(code, verificationToken)
        logOutcome("MFA", outcome)
        return outcome
    }

    /** Обмен refresh-токена на свежий JWT. */
    suspend fun refreshSession(refreshToken: String): Outcome {
        AppLog.i(LOG, "session refresh (POST /api/token/refresh)")
        val outcome = exchangeRefreshToken(refreshToken)
        logOutcome("refresh", outcome)
        return outcome
    }

    /** Итог каждой операции с сервером — в лог. */
    private fun logOutcome(step: String, outcome: Outcome) = when (outcome) {
        is Outcome.Granted     -> AppLog.i(LOG, "$step granted: user '${outcome.username}', group ${outcome.group}")
        is Outcome.MfaRequired -> AppLog.i(LOG, "$step: MFA code required")
        is Outcome.Denied      -> AppLog.w(LOG, "$step denied: ${outcome.reason}")
        is Outcome.Unreachable -> AppLog.w(LOG, "$step unreachable: ${outcome.detail}")
    }

    /**
     * The status checks run in order, so 401 and 403 become invalid_credentials before the generic
     * check. For example, 404 gives Denied("http_404") and 503 gives Unreachable("http_503").
     */
    private suspend fun login(username: String, password: String): Outcome =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("username", username).put("password", password)
            val request = Request.Builder()
                .url("$BACKEND_BASE/api/secure/login")
                .post(payload.toString().toRequestBody(JSON_MEDIA))
                .header("Accept", "application/json")
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        response.code == 401 || response.code == 403 ->
                            return@withContext Outcome.Denied("invalid_credentials")
                        response.code >= 500 ->
                            return@withContext Outcome.Unreachable("http_${response.code}")
                        !response.isSuccessful ->
                            return@withContext Outcome.Denied("http_${response.code}")
                    }
                    // JSONObject throws on an empty or non-object body, so a 200 with no body ends
                    // as malformed_response.
                    val json = try { JSONObject(body) } catch (_: Exception) {
                        return@withContext Outcome.Unreachable("malformed_response")
                    }
                    // Checked before "token", so a body that carries both fields yields
                    // MfaRequired.
                    json.optString("verification_token").takeIf { it.isNotBlank() }
                        ?.let { return@withContext Outcome.MfaRequired(it) }
                    // A missing token after login counts as Unreachable, while the refresh and MFA
                    // paths return Denied for the same case.
                    val token = json.optString("token").takeIf { it.isNotBlank() }
                        ?: return@withContext Outcome.Unreachable("no_token_in_response")
                    val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
                    evaluateToken(token, refreshToken)
                }
            } catch (e: IOException) {
                // Only IOException is caught here. Other exceptions thrown inside the block reach
                // the caller.
                AppLog.w(LOG, "login network error: ${e.javaClass.simpleName}: ${e.message}")
                Outcome.Unreachable(e.javaClass.simpleName)
            }
        }

    /**
     * Handles the same status mapping as login, but a 401 or 403 here means the refresh token was
     * refused.
     */
    private suspend fun exchangeRefreshToken(refreshToken: String): Outcome =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("refresh_token", refreshToken)
            val request = Request.Builder()
                .url("$BACKEND_BASE/api/token/refresh")
                .post(payload.toString().toRequestBody(JSON_MEDIA))
                .header("Accept", "application/json")
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        response.code == 401 || response.code == 403 ->
                            return@withContext Outcome.Denied("refresh_rejected")
                        response.code >= 500 ->
                            return@withContext Outcome.Unreachable("http_${response.code}")
                        !response.isSuccessful ->
                            return@withContext Outcome.Denied("http_${response.code}")
                    }
                    val json = try { JSONObject(body) } catch (_: Exception) {
                        return@withContext Outcome.Unreachable("malformed_response")
                    }
                    val token = json.optString("token").takeIf { it.isNotBlank() }
                        ?: return@withContext Outcome.Denied("no_token_after_refresh")
                    // The new refresh token is null when the server omits it, so
                    // Granted.refreshToken can be null after a refresh.
                    val newRefreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
                    evaluateToken(token, newRefreshToken)
                }
            } catch (e: IOException) {
                AppLog.w(LOG, "refresh network error: ${e.javaClass.simpleName}: ${e.message}")
                Outcome.Unreachable(e.javaClass.simpleName)
            }
        }

    private suspend fun verifyMfa(code: String, verificationToken: String): Outcome =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("code", code)
                .put("verification_token", verificationToken)
            val request = Request.Builder()
                .url("$BACKEND_BASE/api/auth/verify")
                .post(payload.toString().toRequestBody(JSON_MEDIA))
                .header("Accept", "application/json")
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    when {
                        // Only 401 is treated as a wrong code. A 403 falls through to
                        // Denied("http_403").
                        response.code == 401 -> return@withContext Outcome.Denied("invalid_mfa_code")
                        response.code >= 500 -> return@withContext Outcome.Unreachable("http_${response.code}")
                        !response.isSuccessful -> return@withContext Outcome.Denied("http_${response.code}")
                    }
                    val json = try { JSONObject(body) } catch (_: Exception) {
                        return@withContext Outcome.Unreachable("malformed_response")
                    }
                    val token = json.optString("token").takeIf { it.isNotBlank() }
                        ?: return@withContext Outcome.Denied("no_token_after_mfa")
                    val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
                    evaluateToken(token, refreshToken)
                }
            } catch (e: IOException) {
                AppLog.w(LOG, "MFA network error: ${e.javaClass.simpleName}: ${e.message}")
                Outcome.Unreachable(e.javaClass.simpleName)
            }
        }

    // ── Общая проверка JWT: пользователь, группа, срок действия ──────────────

    private fun evaluateToken(token: String, refreshToken: String?): Outcome {
        // Runs inside the caller's withContext(Dispatchers.IO), which is why the blocking
        // fetchUser call further down does not block the caller's thread.
        val payload = decodeJwtPayload(token)
            ?: return Outcome.Unreachable("undecodable_token")

        // "exp" is in Unix seconds and is turned into milliseconds: exp=1700000000 gives
        // 1700000000000. A missing, zero or negative value gives 0, which skips the expiry check
        // and is stored as unknown.
        val expMs = payload.optLong("exp", 0L)
            .let { if (it > 0) it * 1000L else 0L }
        // Просроченный токен — отказ, а не сетевая ошибка.
        if (expMs > 0 && expMs <= System.currentTimeMillis())
            return Outcome.Denied("token_expired")

        // A missing or blank username claim is reported as "unknown". It does not cause a denial.
        val username = payload.optString("username").ifBlank { "unknown" }

        // Данные сотрудника догружаем отдельным запросом по id из токена.
        val userId = payload.optInt("id", 0).takeIf { it > 0 }
            ?: return Outcome.Unreachable("no_user_id_in_token")
        // optInt yields 0 for a missing or non-numeric id, and the takeIf rejects that before this
        // call. Any failed lookup maps to Unreachable, not Denied.
        val user = fetchUser(token, userId)
            ?: return Outcome.Unreachable("user_lookup_failed")

        val employee = user.optJSONObject("employee")
            ?: return Outcome.Denied("not_an_employee")
        // typeStatus must equal ACTIVE_EMPLOYMENT exactly. A missing field reads as "" and is
        // denied.
        if (employee.optString("typeStatus") != ACTIVE_EMPLOYMENT)
            return Outcome.Denied("not_employed")

        // A missing groupService or serial gives "", which fails the set check and is reported as
        // group_not_allowed:none.
        val serial = employee.optJSONObject("groupService")?.optString("serial").orEmpty()
        if (serial !in ALLOWED_GROUPS)
            return Outcome.Denied("group_not_allowed:${serial.ifBlank { "none" }}")

        // The group in Granted is the serial that passed the allow-list, and expMs may be 0 when
        // the token had no expiry.
        return Outcome.Granted(username, serial, token, refreshToken, expMs)
    }

    /** GET /api/secure/users/{id} с Bearer-токеном — данные сотрудника из бэкенда. */
    private fun fetchUser(token: String, userId: Int): JSONObject? {
        // The call is synchronous and carries the token under evaluation as a Bearer credential.
        val request = Request.Builder()
            .url("$BACKEND_BASE/api/secure/users/$userId")
            .get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        // Catches every Exception, so network errors and JSON parse failures on the body both end
        // as null.
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLog.w(LOG, "GET /api/secure/users/$userId → HTTP ${response.code}")
                    // Returns null from the use block only, so the response is still closed.
                    return@use null
                }
                // A null body also yields null rather than an empty object.
                JSONObject(response.body?.string() ?: return@use null)
            }
        } catch (e: Exception) {
            AppLog.w(LOG, "GET /api/secure/users/$userId failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // ── Декодирование payload JWT — без библиотеки для JWT ────────────────────

    private fun decodeJwtPayload(token: String): JSONObject? {
        return try {
            // A JWT has the form header.payload.signature, and index 1 is the payload. A token
            // without a dot has no index 1 and yields null.
            val part = token.split('.').getOrNull(1) ?: return null
            if (part.isBlank()) return null
            // The payload is base64url without padding, hence URL_SAFE and NO_PADDING. The
            // signature is not examined.
            JSONObject(String(android.util.Base64.decode(part, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)))
        } catch (_: Exception) {
            // Bad base64 or non-JSON content ends here, and evaluateToken reports it as
            // undecodable_token.
            null
        }
    }

    /**
     * The only typeStatus value that evaluateToken accepts.
     */
    private const val ACTIVE_EMPLOYMENT = "EMPLOYED"
}
