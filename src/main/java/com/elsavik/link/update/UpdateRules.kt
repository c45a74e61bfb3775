package com.elsavik.link.update

import android.content.pm.PackageInstaller
import java.security.MessageDigest

/**
 * The updater's rules, separated from the Android machinery so they can be
 * tested on their own.
 */
object UpdateRules {

    /** How often a running app asks whether there is something newer: one hour. */
    const val CHECK_EVERY_MS = 60 * 60_000L

    /** "Later" quiets THAT version for this long; a newer one is never quiet. */
    const val SNOOZE_MS = 6 * 60 * 60_000L

    /** A failed transfer retries in minutes rather than waiting for the next hourly check. */
    const val RETRY_AFTER_FAILURE_MS = 5 * 60_000L

    /** One file name per release, with the versionCode encoded in it. */
    fun apkName(version: String, versionCode: Long): String =
        "${UpdateManifest.PRODUCT}-$version-$versionCode.apk"

    /** versionCode out of an [apkName] (or its `.part` download), or null. */
    fun versionCodeOf(fileName: String): Long? =
        Regex("${UpdateManifest.PRODUCT}-.+-(\\d+)\\.apk(\\.part)?").matchEntire(fileName)
            ?.groupValues?.get(1)?.toLongOrNull()

    /**
     * An install result is the answer to one of OUR sessions — not to any
     * session the package installer ever completes. -1 means no session is
     * being committed.
     */
    fun answersCurrentSession(sessionId: Int, currentSession: Int): Boolean =
        currentSession != -1 && sessionId == currentSession

    /** A human-readable reason for a PackageInstaller failure status. */
    fun installFailureReason(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "installation blocked by the phone"
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "Android refused to replace the installed app (different signature)"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "the update is not compatible with this phone"
        PackageInstaller.STATUS_FAILURE_INVALID -> "the downloaded file is not a valid app"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "not enough storage on the phone"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "installation cancelled"
        else -> "Android could not install the update"
    }

    /**
     * "Later" quiets THAT version — for SNOOZE_MS, after which it is asked for
     * again.
     *
     * And a DIFFERENT version is NEVER quiet.
     */
    fun isSnoozed(snoozedVersionCode: Long, snoozedAt: Long, versionCode: Long, now: Long): Boolean =
        snoozedVersionCode == versionCode && (now - snoozedAt) in 0..<SNOOZE_MS

    /**
     * Compatible when either signer set is unknown (empty), or when the
     * downloaded package carries at least one signing certificate of the
     * installed app.
     */
    fun signersCompatible(installed: Set<String>, candidate: Set<String>): Boolean =
        installed.isEmpty() || candidate.isEmpty() || installed.any { it in candidate }

    /** Lowercase hex SHA-256 of the bytes. */
    fun sha256Hex(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun hex(digest: ByteArray): String = digest.joinToString("") { "%02x".format(it) }
}
