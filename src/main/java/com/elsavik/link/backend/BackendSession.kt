package com.elsavik.link.backend

import com.elsavik.link.util.AppLog
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A live session with the backend: its JWT and the account behind it.
 * In-memory only — every app start begins logged out.
 */
object BackendSession {

    @Volatile var username: String? = null
        private set
    @Volatile var group: String? = null
        private set

    /** The Bearer JWT for the API, or null while logged out. */
    @Volatile var token: String? = null
        private set

    /** When [token] expires (epoch millis); 0 when unknown. */
    @Volatile private var tokenExpiresAt: Long = 0

    /**
     * When the app last went to the background (epoch millis); 0 while in the
     * foreground.
     */
    @Volatile private var backgroundedAt: Long = 0

    fun isLoggedIn(): Boolean {
        // Calling isLoggedIn can wipe the whole session as a side effect.
        val live = token != null && !isTokenExpired() && !isBackgroundExpired()
        // WHY: if the JWT expired (or sat in the background too long) this
        //      is the first place that notices, so the drop is logged
        //      here. An expired but renewable token is kept for renewal.
        if (!live && token != null && (!isTokenExpired() || !isRenewable())) {
            closeExpired()
        }
        return live
    }

    /**
     * An expiry of 0 means the token never times out here.
     */
    private fun isTokenExpired(): Boolean =
        tokenExpiresAt > 0 && System.currentTimeMillis() >= tokenExpiresAt

    /** Only ever measured once a token exists; an unsigned-in app times out on nothing. */
    private fun isBackgroundExpired(): Boolean =
        backgroundedAt > 0 && System.currentTimeMillis() - backgroundedAt >= BACKGROUND_GRACE_MS

    /**
     * The refresh token used to renew an expired JWT silently; held in memory
     * next to the JWT, null when the server issued none.
     */
    @Volatile private var renewal: String? = null

    /** Opens a session; a null [renewal] keeps any refresh token already held. */
    fun open(
        username: String,
        group: String,
        token: String,
        expiresAt: Long = 0,
        renewal: String? = null,
    ) {
        AppLog.i("Backend", "session opened for '$username' ($group)" +
            if (renewal != null) ", renewable" else "")
        this.username = username
        this.group = group
        this.token = token
        tokenExpiresAt = expiresAt
        // A freshly opened session always starts in the foreground state.
        backgroundedAt = 0
        if (renewal != null) this.renewal = renewal
    }

    /**
     * True when an expired JWT can be replaced with no user interaction: a
     * refresh token is held and the background grace has not run out.
     */
    fun isRenewable(): Boolean = renewal != null && !isBackgroundExpired()

    /**
     * Silently replaces an expired JWT through [BackendAuth.refreshSession],
     * rotating the refresh token in place. Returns whether the session is
     * [isLoggedIn] afterwards. Renewals are serialised on [renewing], so the
     * single-use token is never spent twice concurrently.
     */
    suspend fun ensureOpen(): Boolean {
        if (isLoggedIn()) return true
        if (!isRenewable()) return false
        renewing.withLock {
            // Check again under the lock: a coroutine that held it may already have renewed, and
            // the old refresh token is then spent.
            if (isLoggedIn()) return true
            val refresh = renewal ?: return false
            val before = username
            AppLog.i("Backend", "JWT expired for '$before' — renewing without a prompt")
            return when (val result = BackendAuth.refreshSession(refresh)) {
                is BackendAuth.Outcome.Granted -> {
                    open(result.username, result.group, result.token, result.expiresAt,
                        result.refreshToken ?: refresh)
                    true
                }
                else -> {
                    AppLog.w("Backend", "silent renewal refused ($result) — '$before' must sign in again")
                    // A refusal drops the refresh token as well, so later calls return false until
                    // a fresh sign-in.
                    wipe()
                    false
                }
            }
        }
    }

    fun close() {
        if (token != null) AppLog.i("Backend", "session closed ('$username' signed out)")
        wipe()
    }

    private fun closeExpired() {
        // WHY: both causes funnel here, so the reason has to be named —
        //      "signed out" reads the same whether a JWT ran out or the
        //      app sat in the background.
        val reason = if (isTokenExpired()) "token expired" else "left in the background too long"
        AppLog.i("Backend", "session closed ('$username': $reason)")
        wipe()
    }

    /** Starts the away clock; call when the app leaves the foreground. */
    fun onEnteredBackground() {
        // Set only once per absence, so repeated background events never restart the clock. With
        // no token, no clock runs.
        if (token != null && backgroundedAt == 0L) backgroundedAt = System.currentTimeMillis()
    }

    /**
     * Stops the clock if the user returns inside the grace. Past it the session
     * stays expired.
     */
    fun onEnteredForeground() {
        // Past the grace, backgroundedAt is left set so the next isLoggedIn read sees the expiry
        // and wipes.
        if (!isBackgroundExpired()) backgroundedAt = 0
    }

    private fun wipe() {
        username = null
        group = null
        token = null
        tokenExpiresAt = 0
        backgroundedAt = 0
        renewal = null
    }

    // Serialises silent renewals so the refresh token is spent only once.
    private val renewing = Mutex()

    /** How long the app may sit in the background before the session is dropped. */
    const val BACKGROUND_GRACE_MS = 8L * 60 * 60 * 1000
}
