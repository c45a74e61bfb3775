package com.elsavik.link.backend

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.R
import com.elsavik.link.databinding.ActivityLoginBinding
import com.elsavik.link.fleet.ui.HomeActivity
import com.elsavik.link.ui.VideoBackground
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.UserAction
import javax.crypto.Cipher
import kotlinx.coroutines.launch

/** Sign-in screen for the backend: username/password through
 *  [BackendAuth] (with an optional MFA code step), or a fingerprint
 *  unlock of a refresh token sealed by [BiometricUnlock]. A granted
 *  result opens the session in [BackendSession]. */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private var background: VideoBackground? = null

    /** The unlock prompt should be raised as soon as the window holds
     *  focus (first entry, or after the system cancelled the prompt). */
    private var unlockPending = false

    /** Consecutive system cancellations handled since the last start —
     *  bounds the re-raise loop so a broken authenticator lands on the
     *  password form instead of spinning. */
    private var systemCancelRetries = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An existing session skips the screen entirely. `binding` stays uninitialised on this
        // path, so onResume, onPause and onDestroy must touch only the nullable `background`.
        if (BackendSession.isLoggedIn()) {
            goHome()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        goEdgeToEdge()

        background = VideoBackground(
            this,
            binding.backgroundVideo,
            R.raw.login_background,
            binding.backgroundPoster,
        ).also { it.start() }

        binding.btnLogin.setOnClickListener { attemptLogin() }
        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }
        binding.btnUseFingerprint.setOnClickListener {
            binding.tvLoginStatus.text = ""
            promptUnlock()
        }

        chooseEntryMode()
    }

    /** Pads the scroll content by the system bars and the keyboard. */
    private fun goEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The XML padding is captured once, outside the listener. The listener runs on every
        // insets change, so reading the view's current padding would add the bars again each time.
        val padTop = binding.loginScroll.paddingTop
        val padBottom = binding.loginScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.loginScroll) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(
                view.paddingLeft,
                padTop + bars.top,
                view.paddingRight,
                padBottom + bars.bottom,
            )
            // Insets are passed on unconsumed, so children still receive them.
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // A finishing activity does not restart the video.
        if (isFinishing) return
        background?.resume()
    }

    override fun onStart() {
        super.onStart()
        // Each start gets the full retry budget for system cancellations.
        systemCancelRetries = 0
    }

    /** A pending unlock prompt is only raised once the window holds focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) raisePendingUnlock()
    }

    private fun raisePendingUnlock() {
        // Focus is checked again because the delayed retry can fire without it. The flag is
        // cleared before prompting, so the focus path and the delayed path raise the prompt only
        // once between them.
        if (unlockPending && !isFinishing && hasWindowFocus()) {
            unlockPending = false
            promptUnlock()
        }
    }

    override fun onPause() {
        super.onPause()
        background?.pause()
    }

    override fun onDestroy() {
        // The video is released before super, while the views still exist. background is null when
        // onCreate went straight home.
        background?.release()
        super.onDestroy()
    }

    /** Default entry: if a usable biometric seal exists, the unlock
     *  prompt shows first; otherwise (or if enrolment has since lost
     *  the key) the manual form shows. */
    private fun chooseEntryMode() {
        when {
            // The order matters here. A seal whose biometrics are no longer enrolled is cleared
            // with an explanation before availability is tested. In the final else a seal exists
            // but biometrics are unavailable, so the seal is kept and the form shows without the
            // fingerprint button.
            !BiometricUnlock.hasSealedSession(this) -> showPasswordForm(null)
            BiometricUnlock.hasNoEnrolledBiometrics(this) -> {
                BiometricUnlock.clear(this)
                showPasswordForm(getString(R.string.login_unlock_lost))
            }
            BiometricUnlock.isAvailable(this) -> {
                // The form stays hidden while the prompt is pending. The prompt itself waits for
                // window focus in onWindowFocusChanged.
                binding.passwordForm.visibility = android.view.View.GONE
                unlockPending = true
            }
            else -> showPasswordForm(null)
        }
    }

    /** Shows the manual password form (username prefilled from the seal,
     *  fingerprint button when a seal exists) with an explanatory line. */
    private fun showPasswordForm(status: String?) {
        binding.passwordForm.visibility = android.view.View.VISIBLE
        binding.tvLoginStatus.text = status ?: ""
        binding.btnLogin.isEnabled = true
        // The username is prefilled only into an empty field, so text already typed is never
        // overwritten.
        if (binding.inputUsername.text.isNullOrEmpty()) {
            BiometricUnlock.sealedUsername(this)?.let { binding.inputUsername.setText(it) }
        }
        binding.btnUseFingerprint.visibility =
            if (BiometricUnlock.hasSealedSession(this) && BiometricUnlock.isAvailable(this)) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
    }

    private fun fail(message: String) {
        binding.btnLogin.isEnabled = true
        binding.tvLoginStatus.text = message
    }

    private fun attemptLogin() {
        // The username is trimmed but the password is not, because spaces in a password are
        // significant.
        val username = binding.inputUsername.text.toString().trim()
        val password = binding.inputPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            binding.tvLoginStatus.text = getString(R.string.login_missing_fields)
            return
        }
        // The button is disabled to block a second submission while the request runs. fail() and
        // promptMfa() enable it again. A grant leaves the screen.
        binding.btnLogin.isEnabled = false
        binding.tvLoginStatus.text = getString(R.string.login_in_progress)
        val action = UserAction("Backend", "Sign in ('$username')")
        action.follow(
            lifecycleScope.launch {
                val outcome = BackendAuth.authenticate(username, password)
                report(action, outcome)
                when (outcome) {
                    is BackendAuth.Outcome.Granted -> onGranted(outcome)
                    is BackendAuth.Outcome.MfaRequired -> promptMfa(outcome.verificationToken)
                    is BackendAuth.Outcome.Denied ->
                        fail(getString(R.string.login_denied, outcome.reason))
                    is BackendAuth.Outcome.Unreachable ->
                        fail(getString(R.string.login_unreachable, outcome.detail))
                }
            },
            lifecycle,
        )
    }

    /** Logs every attempt's result — the outcome only, never a token,
     *  a password or the challenge code. */
    private fun report(action: UserAction, outcome: BackendAuth.Outcome) =
        when (outcome) {
            is BackendAuth.Outcome.Granted -> action.done("granted")
            is BackendAuth.Outcome.MfaRequired -> action.done("MFA code required")
            is BackendAuth.Outcome.Denied -> action.failed("denied: ${outcome.reason}")
            is BackendAuth.Outcome.Unreachable -> action.failed("unreachable: ${outcome.detail}")
        }

    /** Asks the operator for the MFA code and verifies it against the
     *  verification token. */
    private fun promptMfa(verificationToken: String) {
        // The button is enabled again so the operator can start over if the MFA dialog is
        // cancelled.
        binding.btnLogin.isEnabled = true
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.login_mfa_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.login_mfa_title)
            .setView(input)
            .setPositiveButton(R.string.login_mfa_confirm) { _, _ ->
                val code = input.text.toString().trim()
                binding.btnLogin.isEnabled = false
                binding.tvLoginStatus.text = getString(R.string.login_in_progress)
                val action = UserAction("Backend", "MFA code")
                action.follow(
                    lifecycleScope.launch {
                        val outcome = BackendAuth.verifyMfaCode(code, verificationToken)
                        report(action, outcome)
                        // A second MFA demand after a code is treated as a denial with reason
                        // "mfa_loop". It does not open another dialog.
                        when (outcome) {
                            is BackendAuth.Outcome.Granted -> onGranted(outcome)
                            is BackendAuth.Outcome.MfaRequired ->
                                fail(getString(R.string.login_denied, "mfa_loop"))
                            is BackendAuth.Outcome.Denied ->
                                fail(getString(R.string.login_denied, outcome.reason))
                            is BackendAuth.Outcome.Unreachable ->
                                fail(getString(R.string.login_unreachable, outcome.detail))
                        }
                    },
                    lifecycle,
                )
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                AppLog.i("Backend", "MFA cancelled by the user")
                binding.tvLoginStatus.text = getString(R.string.login_mfa_cancelled)
            }
            .show()
    }

    /** Turns the sealed refresh token back into a session through the
     *  biometric prompt. Any dead end degrades to the manual form. */
    private fun promptUnlock() {
        // Without an unlock cipher the form shows with the lost message, but the seal is not
        // cleared on this path.
        val cipher = BiometricUnlock.unlockCipher(this)
        if (cipher == null) {
            showPasswordForm(getString(R.string.login_unlock_lost))
            return
        }
        val prompt = biometricPrompt(
            onSuccess = ::unlockSession,
            onGiveUp = { showPasswordForm(null) },
            onTransientError = { showPasswordForm(it) },
            // A system cancellation is not an operator decision: it does
            // not fall through to the password form but gets a bounded,
            // quiet retry (see [onUnlockCancelledBySystem]).
            onSystemCancel = ::onUnlockCancelledBySystem,
        )
        prompt.authenticate(
            promptInfo(
                getString(R.string.login_unlock_prompt_title),
                BiometricUnlock.sealedUsername(this) ?: getString(R.string.login_title),
                getString(R.string.login_use_password),
            ),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    /** The system cancelled the prompt. Re-raise it on the next focus
     *  gain, without a message. After a bounded number of consecutive
     *  cancellations the password form shows instead. */
    private fun onUnlockCancelledBySystem() {
        // With a limit of 2, the first and second consecutive cancellations re-raise the prompt.
        // The third one shows the form.
        if (systemCancelRetries >= MAX_SYSTEM_CANCEL_RETRIES) {
            showPasswordForm(null)
            return
        }
        systemCancelRetries++
        unlockPending = true
        // Also retry after a short delay, in case focus never changes.
        binding.root.postDelayed({ raisePendingUnlock() }, SYSTEM_CANCEL_RETRY_DELAY_MS)
    }

    private fun unlockSession(cipher: Cipher) {
        val token = BiometricUnlock.open(this, cipher)
        // A seal that cannot be opened is useless, so it is removed.
        if (token == null) {
            BiometricUnlock.clear(this)
            showPasswordForm(getString(R.string.login_unlock_lost))
            return
        }
        binding.btnUseFingerprint.isEnabled = false
        binding.tvLoginStatus.text = getString(R.string.login_in_progress)
        val action = UserAction("Backend", "Fingerprint (session refresh)")
        action.follow(
            lifecycleScope.launch {
                val outcome = BackendAuth.refreshSession(token)
                report(action, outcome)
                // The button was disabled before the refresh. It is enabled again for every
                // outcome.
                binding.btnUseFingerprint.isEnabled = true
                when (outcome) {
                    is BackendAuth.Outcome.Granted -> onUnlocked(outcome, token)
                    // A refused token ends the seal's life.
                    is BackendAuth.Outcome.Denied -> {
                        BiometricUnlock.clear(this@LoginActivity)
                        showPasswordForm(getString(R.string.login_unlock_expired, outcome.reason))
                    }
                    // Nothing decided about the seal: an unreachable
                    // backend keeps it.
                    is BackendAuth.Outcome.Unreachable ->
                        showPasswordForm(getString(R.string.login_unreachable, outcome.detail))
                    // A refresh that asks for MFA degrades to manual.
                    is BackendAuth.Outcome.MfaRequired -> {
                        BiometricUnlock.clear(this@LoginActivity)
                        showPasswordForm(getString(R.string.login_unlock_mfa))
                    }
                }
            },
            lifecycle,
        )
    }

    /** A successful refresh: keep the (possibly rotated) refresh token
     *  sealed. */
    private fun onUnlocked(granted: BackendAuth.Outcome.Granted, previousToken: String) {
        // The session opens before any reseal prompt, so it stands whatever happens to the seal.
        // When no token is rotated, the previous token stays the renewal.
        openSession(granted, granted.refreshToken ?: previousToken)
        val rotated = granted.refreshToken
        // Without rotation the existing seal still holds the valid token, so nothing needs
        // resealing.
        if (rotated == null || rotated == previousToken) {
            goHome()
            return
        }
        // A rotated refresh token is resealed through a second biometric
        // prompt; if no seal cipher is available, or the operator gives
        // up, the seal is cleared.
        val sealCipher = BiometricUnlock.sealCipher()
        if (sealCipher == null) {
            BiometricUnlock.clear(this)
            goHome()
            return
        }
        // onSystemCancel is not passed, so a system cancellation here counts as giving up and
        // clears the seal.
        val prompt = biometricPrompt(
            onSuccess = { cipher ->
                BiometricUnlock.reseal(this, cipher, rotated)
                goHome()
            },
            onGiveUp = {
                BiometricUnlock.clear(this)
                goHome()
            },
            // A transient error ends the reseal the same way as giving up.
            onTransientError = {
                BiometricUnlock.clear(this)
                goHome()
            },
        )
        prompt.authenticate(
            promptInfo(
                getString(R.string.login_reseal_prompt_title),
                getString(R.string.login_reseal_prompt_subtitle),
                getString(R.string.cancel),
            ),
            BiometricPrompt.CryptoObject(sealCipher),
        )
    }

    private fun onGranted(granted: BackendAuth.Outcome.Granted) {
        openSession(granted)
        val refreshToken = granted.refreshToken
        // Arming is offered only when there is a token to seal, biometrics are usable, no seal
        // exists yet and the operator has not declined before.
        if (
            refreshToken == null ||
            !BiometricUnlock.isAvailable(this) ||
            BiometricUnlock.hasSealedSession(this) ||
            BiometricUnlock.armingDeclined(this)
        ) {
            goHome()
            return
        }
        offerArming(refreshToken, granted.username)
    }

    /** Asks whether to enable fingerprint unlock; a decline is remembered. */
    private fun offerArming(refreshToken: String, username: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.login_arm_title)
            .setMessage(R.string.login_arm_message)
            .setPositiveButton(R.string.login_arm_confirm) { _, _ ->
                armFingerprint(refreshToken, username)
            }
            .setNegativeButton(R.string.login_arm_decline) { _, _ ->
                BiometricUnlock.declineArming(this)
                goHome()
            }
            .setOnCancelListener { goHome() }
            .show()
    }

    private fun armFingerprint(refreshToken: String, username: String) {
        val sealCipher = BiometricUnlock.sealCipher()
        if (sealCipher == null) {
            goHome()  // the session stands; convenience is optional
            return
        }
        val prompt = biometricPrompt(
            onSuccess = { cipher ->
                BiometricUnlock.seal(this, cipher, refreshToken, username)
                goHome()
            },
            onGiveUp = { goHome() },
            onTransientError = { goHome() },
        )
        prompt.authenticate(
            promptInfo(
                getString(R.string.login_arm_prompt_title),
                username,
                getString(R.string.cancel),
            ),
            BiometricPrompt.CryptoObject(sealCipher),
        )
    }

    /**
     * Only strong biometrics are allowed, matching the cipher-bound CryptoObject. A negative
     * button text is required when device credentials are not allowed. Without a confirmation
     * step, passive biometrics finish without an extra tap.
     */
    private fun promptInfo(title: String, subtitle: String, negative: String) =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negative)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setConfirmationRequired(false)
            .build()

    /** Shared prompt callbacks. Errors fall into three classes:
     *  operator cancels, lockouts and missing hardware ([onGiveUp]),
     *  system cancellations ([onSystemCancel], defaulting to [onGiveUp])
     *  and everything else ([onTransientError]). A not recognised
     *  attempt does not end the prompt — the system keeps it open. */
    private fun biometricPrompt(
        onSuccess: (Cipher) -> Unit,
        onGiveUp: () -> Unit,
        onTransientError: (String) -> Unit,
        onSystemCancel: () -> Unit = onGiveUp,
    ) = BiometricPrompt(
        this,
        ContextCompat.getMainExecutor(this),
        object : BiometricPrompt.AuthenticationCallback() {
            // A success without a crypto object is refused.
            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult,
            ) {
                // The cipher used is the one returned by the prompt, which is unlocked by the
                // authentication, not the one passed in.
                val cipher = result.cryptoObject?.cipher
                if (cipher != null) onSuccess(cipher)
                else {
                    AppLog.w("Backend", "biometric success without a crypto object — refused")
                    onGiveUp()
                }
            }
            // The error code and message are logged for every ending. Only ERROR_CANCELED is
            // routed to onSystemCancel.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                AppLog.i("Backend", "biometric prompt ended: code=$errorCode ($errString)")
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_LOCKOUT,
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                    BiometricPrompt.ERROR_NO_BIOMETRICS,
                    BiometricPrompt.ERROR_HW_NOT_PRESENT,
                    BiometricPrompt.ERROR_HW_UNAVAILABLE -> onGiveUp()
                    // Cancelled by the system, not by the operator.
                    BiometricPrompt.ERROR_CANCELED -> onSystemCancel()
                    else -> onTransientError(errString.toString())
                }
            }
            override fun onAuthenticationFailed() {
                // Non-terminal: the prompt stays open for another attempt.
                AppLog.d("Backend", "biometric attempt not recognised — prompt stays open")
            }
        },
    )

    /**
     * renewal defaults to the granted refresh token and may be null. onUnlocked passes the
     * previous token instead when none was rotated.
     */
    private fun openSession(
        granted: BackendAuth.Outcome.Granted,
        renewal: String? = granted.refreshToken,
    ) {
        BackendSession.open(granted.username, granted.group, granted.token, granted.expiresAt, renewal)
    }

    private fun goHome() {
        // finish() keeps Back on the home screen from returning here.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private companion object {
        /** Consecutive system cancellations tolerated before the password
         *  form shows instead. */
        const val MAX_SYSTEM_CANCEL_RETRIES = 2
        /** Pause before re-raising the prompt after a system cancellation. */
        const val SYSTEM_CANCEL_RETRY_DELAY_MS = 400L
    }
}
