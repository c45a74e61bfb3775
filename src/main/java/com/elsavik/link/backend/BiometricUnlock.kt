package com.elsavik.link.backend

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import com.elsavik.link.util.AppLog
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Fingerprint/face unlock for the backend session.
 *
 * The refresh token is stored encrypted with an AndroidKeyStore AES-GCM key
 * that requires biometric authentication for every use and is invalidated when
 * biometrics are re-enrolled. Only the ciphertext is written to disk.
 */
object BiometricUnlock {

    private const val LOG = "Backend"
    private const val PREFS = "session_unlock"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "dvb_link_session_unlock"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    private const val IV_BYTES = 12

    private const val K_SEALED = "sealed_refresh_token"
    private const val K_USERNAME = "username"
    private const val K_SEALED_AT = "sealed_at"
    private const val K_DECLINED = "arming_declined"

    /** Strong biometrics only — the class that may unlock a KeyStore key. */
    const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Hardware present, strong biometric enrolled, and the device willing right now. */
    fun isAvailable(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun hasSealedSession(ctx: Context): Boolean = prefs(ctx).contains(K_SEALED)

    /** The account the sealed session belongs to, for the unlock prompt copy. */
    fun sealedUsername(ctx: Context): String? = prefs(ctx).getString(K_USERNAME, null)

    /** True when the device reports no fingerprint/face enrolled. */
    fun hasNoEnrolledBiometrics(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED

    /**
     * Record that the user declined arming, so it is not offered again until
     * [clear] resets the stored state.
     */
    fun declineArming(ctx: Context) {
        prefs(ctx).edit().putBoolean(K_DECLINED, true).apply()
        AppLog.i(LOG, "fingerprint unlock declined — not offering it again")
    }

    /** True when the user already declined arming. */
    fun armingDeclined(ctx: Context): Boolean = prefs(ctx).getBoolean(K_DECLINED, false)

    /** Forget the sealed session and destroy the KeyStore key. Idempotent. */
    fun clear(ctx: Context) {
        val had = hasSealedSession(ctx)
        // This also resets the declined flag, so arming is offered again after a clear.
        prefs(ctx).edit().clear().apply()
        try {
            KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(KEY_ALIAS)
        } catch (e: Exception) {
            // A failed deletion is only logged. The prefs are already cleared, so no sealed
            // session remains to unlock.
            AppLog.w(LOG, "unlock key deletion failed: ${e.javaClass.simpleName}")
        }
        if (had) AppLog.i(LOG, "fingerprint unlock cleared — next sign-in needs the password")
    }

    /**
     * Generates the key on first use and returns the AES-GCM cipher for
     * *encrypting* the session. The biometric prompt that authorizes it is
     * driven by the caller; [seal] then writes with this same instance. Null
     * if the cipher could not be set up.
     */
    fun sealCipher(): Cipher? = try {
        // Encrypt mode lets the KeyStore pick the IV. The cipher is usable only after the caller's
        // prompt authorizes it, so doFinal in seal fails without that prompt.
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, unlockKey()) }
    } catch (e: Exception) {
        AppLog.w(LOG, "seal cipher unavailable: ${e.javaClass.simpleName}: ${e.message}")
        null
    }

    /**
     * The cipher to *decrypt* with, or null when there is nothing usable to
     * unlock:
     *  - No sealed session, or no key in the KeyStore.
     *  - [KeyPermanentlyInvalidatedException]: the device's enrolled biometrics
     *    changed, so the sealed session is dropped.
     *  - Any other failure setting up the cipher.
     */
    fun unlockCipher(ctx: Context): Cipher? {
        val sealed = sealedBytes(ctx) ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE, existingUnlockKey() ?: return null,
                GCMParameterSpec(GCM_TAG_BITS, sealed.copyOf(IV_BYTES)),
            )
            cipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            AppLog.i(LOG, "unlock key invalidated (new biometric enrollment) — credential dropped")
            // clear also deletes the invalidated key, so the next sealCipher generates a new one.
            clear(ctx)
            null
        } catch (e: Exception) {
            AppLog.w(LOG, "unlock cipher failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /** Encrypt and persist the refresh token, stored as IV followed by ciphertext. */
    fun seal(ctx: Context, cipher: Cipher, refreshToken: String, username: String): Boolean {
        return try {
            val ciphertext = cipher.doFinal(refreshToken.toByteArray(Charsets.UTF_8))
            // Stored blob is IV then ciphertext, and the ciphertext carries the 16-byte GCM tag. A
            // 40-byte token gives 12 + 40 + 16 = 68 bytes before Base64. Reading it back assumes
            // this IV is exactly IV_BYTES long.
            val blob = cipher.iv + ciphertext
            prefs(ctx).edit()
                .putString(K_SEALED, Base64.encodeToString(blob, Base64.NO_WRAP))
                .putString(K_USERNAME, username)
                .putLong(K_SEALED_AT, System.currentTimeMillis())
                .apply()
            AppLog.i(LOG, "fingerprint unlock armed for '$username'")
            true
        } catch (e: Exception) {
            AppLog.w(LOG, "sealing the session failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /** Decrypt the sealed refresh token with a cipher the biometric prompt authorized. */
    fun open(ctx: Context, cipher: Cipher): String? {
        val sealed = sealedBytes(ctx) ?: return null
        return try {
            // Skips the IV prefix. doFinal verifies the GCM tag, so a tampered or mismatched blob
            // throws instead of returning bytes.
            val plainText = cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
            String(plainText, Charsets.UTF_8)
        } catch (e: Exception) {
            // A bad tag is corruption or a swapped key; surface it and let the
            // caller fall back to the password rather than guessing.
            AppLog.w(LOG, "opening the sealed session failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Re-seal a new refresh token for the account already sealed. Returns false
     * if there is no sealed account or the write fails.
     */
    fun reseal(ctx: Context, cipher: Cipher, refreshToken: String): Boolean {
        // reseal keeps the stored username. Without a sealed account it never writes.
        val username = sealedUsername(ctx) ?: return false
        return seal(ctx, cipher, refreshToken, username)
    }

    private fun sealedBytes(ctx: Context): ByteArray? {
        val blob = prefs(ctx).getString(K_SEALED, null)?.let {
            Base64.decode(it, Base64.NO_WRAP)
        } ?: return null
        // Too short to hold anything beyond the IV: the stored bytes are not ours to trust.
        if (blob.size <= IV_BYTES) {
            AppLog.w(LOG, "sealed session too short (${blob.size} bytes), dropped")
            clear(ctx)
            return null
        }
        return blob
    }

    private fun existingUnlockKey(): SecretKey? =
        KeyStore.getInstance(KEYSTORE).apply { load(null) }.getKey(KEY_ALIAS, null) as? SecretKey

    private fun unlockKey(): SecretKey {
        existingUnlockKey()?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // Per-use auth: the cipher only works during a prompt we triggered,
            // so the credential is never usable silently in the background.
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A timeout of 0 with strong biometrics means every single cipher use needs
                    // its own prompt. The -1 validity gives the same per-use rule on older
                    // releases.
                    setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()

        AppLog.i(LOG, "generating the session unlock key in AndroidKeyStore (biometric, per-use)")
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }
}
