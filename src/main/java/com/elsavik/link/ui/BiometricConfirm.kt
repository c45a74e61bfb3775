/*
 * Gates an action behind a strong-biometric prompt. ask first checks availability, then shows a
 * BiometricPrompt whose callback runs onConfirmed on success or onRefused on any error other than
 * a cancel. A cancel by the user calls neither callback, so the caller hears nothing back in that
 * case.
 */
package com.elsavik.link.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.elsavik.link.backend.BiometricUnlock
import com.elsavik.link.util.AppLog

/**
 * Asks for a fingerprint before a sensitive action goes ahead.
 *
 * The prompt is called with no CryptoObject, so the fingerprint is used as a go-ahead, not to
 * decrypt anything. It is also `setConfirmationRequired(true)`.
 *
 * Without a class-3 fingerprint the action is refused rather than allowed some other way.
 */
object BiometricConfirm {

    private const val LOG = "Confirm"

    fun available(ctx: Context): Boolean = BiometricUnlock.isAvailable(ctx)

    fun ask(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onConfirmed: () -> Unit,
        onRefused: (reason: String) -> Unit = {}
    ) {
        // When this check fails, no prompt is built. onRefused gets one of two messages, picked by
        // whether the phone has no biometrics enrolled at all.
        if (!available(activity)) {
            AppLog.w(LOG, "'$title' refused: no class-3 fingerprint enrolled on this phone")
            onRefused(
                if (BiometricUnlock.hasNoEnrolledBiometrics(activity)) {
                    "Enrol a fingerprint on this phone: deleting photos on a box is confirmed by fingerprint."
                } else {
                    "This phone cannot ask for a fingerprint right now."
                }
            )
            return
        }

        // With the main executor, onConfirmed and onRefused run on the main thread.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    AppLog.i(LOG, "'$title' confirmed by fingerprint")
                    onConfirmed()
                }

                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    // These three codes count as the user backing out and are only logged. Every
                    // other error code reaches onRefused with the system's own message.
                    val cancelled = code == BiometricPrompt.ERROR_USER_CANCELED ||
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        code == BiometricPrompt.ERROR_CANCELED
                    if (cancelled) AppLog.i(LOG, "'$title' cancelled at the fingerprint prompt")
                    else {
                        AppLog.w(LOG, "'$title' not confirmed: $message ($code)")
                        onRefused(message.toString())
                    }
                }
            }
        )

        // BIOMETRIC_STRONG matches the class-3 check in available. With no device credential
        // allowed, the library requires the negative button text set here.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(true)
                .build()
        )
    }
}
