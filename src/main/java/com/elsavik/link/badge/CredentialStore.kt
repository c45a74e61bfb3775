package com.elsavik.link.badge

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.elsavik.link.util.AppLog
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Holds the badge credential this box enrolled with.
 *
 * - The credential blob is encrypted with AES-256-GCM.
 * - The encryption key is generated inside AndroidKeyStore (TEE); software
 *   can only ask the keystore to encrypt/decrypt with it.
 * - On API 28+ the key is `setUnlockedDeviceRequired` (only usable while the
 *   box is unlocked).
 */
object CredentialStore {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "dvb_badge_wrap"
    private const val PREFS = "badge_store"

    private const val K_BLOB = "blob"
    private const val K_BADGE_ID = "badge_id"
    private const val K_EXPIRES = "expires_at"
    private const val K_ENROLLED = "enrolled_at"
    private const val K_UID = "uid"
    private const val K_ARM_UNTIL = "arm_until"

    private const val GCM_TAG_BITS = 128
    private const val IV_BYTES = 12

    private const val LOG = "Badge"

    /** Stored badge id and validity of the enrolled box. */
    data class Info(val badgeId: String, val expiresAt: Long, val enrolledAt: Long)

    /** The virtual UID of this box — stable until [clear] is called. */
    fun uid(ctx: Context): ByteArray {
        val prefs = prefs(ctx)
        val stored = prefs.getString(K_UID, null)
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP)
        /**
         * 8 random bytes, stored as 12 Base64 characters.
         */
        val fresh = ByteArray(8).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(K_UID, Base64.encodeToString(fresh, Base64.NO_WRAP)).apply()
        AppLog.i(LOG, "virtual UID generated (first use, or after a forget)")
        return fresh
    }

    // ── enrollment window ────────────────────────────────────────────────

    /** Length of the enrollment window. */
    const val ARM_WINDOW_MS = 120_000L

    /** Open the enrollment window for the next [ARM_WINDOW_MS]. */
    fun armEnrollment(ctx: Context) {
        AppLog.i(LOG, "enrollment armed for ${ARM_WINDOW_MS / 1000} s — tap the box now")
        // Stores an absolute wall-clock deadline, now plus 120 000 ms, so changing the system
        // clock moves the window.
        prefs(ctx).edit().putLong(K_ARM_UNTIL, System.currentTimeMillis() + ARM_WINDOW_MS).apply()
    }

    /** Close the enrollment window. */
    fun disarmEnrollment(ctx: Context) {
        AppLog.d(LOG, "enrollment window closed")
        prefs(ctx).edit().remove(K_ARM_UNTIL).apply()
    }

    /** Is enrollment currently armed? */
    fun isEnrollmentArmed(ctx: Context): Boolean =
        System.currentTimeMillis() < prefs(ctx).getLong(K_ARM_UNTIL, 0L)

    /**
     * Checks only that a blob is present, not that it still decrypts.
     */
    fun isEnrolled(ctx: Context): Boolean = prefs(ctx).contains(K_BLOB)

    /** Badge id + validity, or null if the box is not enrolled. */
    fun info(ctx: Context): Info? {
        val p = prefs(ctx)
        if (!p.contains(K_BLOB)) return null
        return Info(
            badgeId = p.getString(K_BADGE_ID, "?") ?: "?",
            expiresAt = p.getLong(K_EXPIRES, 0L),
            enrolledAt = p.getLong(K_ENROLLED, 0L),
        )
    }

    /** Encrypt and store the credential blob; closes the enrollment window. */
    fun store(ctx: Context, blob: ByteArray, badgeId: String, expiresAt: Long) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh one here; it must be stored with the
        // ciphertext to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
        val iv = cipher.iv
        val ct = cipher.doFinal(blob)
        // Layout is the 12-byte IV, then ciphertext with the 16-byte GCM tag appended; a 32-byte
        // blob becomes 12 + 32 + 16 = 60 bytes, or 80 Base64 characters.
        val wrapped = iv + ct
        prefs(ctx).edit()
            .putString(K_BLOB, Base64.encodeToString(wrapped, Base64.NO_WRAP))
            .putString(K_BADGE_ID, badgeId)
            .putLong(K_EXPIRES, expiresAt)
            .putLong(K_ENROLLED, System.currentTimeMillis())
            .remove(K_ARM_UNTIL)
            .apply()
        AppLog.i(LOG, "credential stored for badge '$badgeId' (${wrapped.size} bytes wrapped by the TEE key)")
    }

    /**
     * Decrypted credential blob, or null if not enrolled, too short, or the
     * unwrap fails.
     */
    fun blob(ctx: Context): ByteArray? {
        val stored = prefs(ctx).getString(K_BLOB, null) ?: return null
        val wrapped = Base64.decode(stored, Base64.NO_WRAP)
        // Needs at least one byte past the IV before it can be split; other short input fails
        // inside doFinal and is caught below.
        if (wrapped.size <= IV_BYTES) {
            AppLog.w(LOG, "stored credential too short (${wrapped.size} bytes), treated as not enrolled")
            return null
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = wrappingKey()
            val iv = wrapped.copyOfRange(0, IV_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            // doFinal checks the 128-bit tag, so a changed IV or ciphertext throws instead of
            // returning altered bytes.
            cipher.doFinal(wrapped, IV_BYTES, wrapped.size - IV_BYTES)
        } catch (e: Exception) {
            // Locked device, integrity failure, or a missing/different key.
            AppLog.w(LOG, "credential unwrap failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /** Forget enrollment, identity and the key. */
    fun clear(ctx: Context) {
        // This also drops the UID, so the next uid() call generates a new one. A failed key
        // deletion below is only logged.
        prefs(ctx).edit().clear().apply()
        try {
            val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            ks.deleteEntry(KEY_ALIAS)
        } catch (e: Exception) {
            AppLog.w(LOG, "wrapping key deletion failed: ${e.javaClass.simpleName}")
        }
        AppLog.i(LOG, "credential and identity cleared — next enrollment gets a new virtual UID")
    }

    /**
     * Returns the existing key, or generates one on first use or after clear. A newly generated
     * key cannot open an older stored blob, so blob() then returns null.
     */
    private fun wrappingKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .apply {
                // setUnlockedDeviceRequired exists only from API 28; on older devices the key also
                // works while the box is locked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setUnlockedDeviceRequired(true)
                }
            }
            .build()

        AppLog.i(LOG, "generating the wrapping key in AndroidKeyStore " +
            "(unlocked-device-required: ${Build.VERSION.SDK_INT >= Build.VERSION_CODES.P})")
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(spec)
        return gen.generateKey()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
