package com.elsavik.link.badge

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.elsavik.link.util.AppLog

/**
 * The badge side of the handshake: this service IS the pass.
 *
 * It answers a tiny ISO-DEP APDU protocol on our own AID, in plain ISO 7816-4 framing:
 *
 *   CLA INS P1 P2   action                                    responds
 *   00   A4  04 00  SELECT by name, Lc + the AID              9000 or 6D00
 *   80   10  00 00  GET_UID                                   uid 9000
 *   80   20  00 00  GET_BLOB                                  len · uid · blob 9000, or 6A82
 *   80   30  00 00  PUT_BLOB <blob>  (enrollment, armed only) 9000, or 6985 / 6A80
 */
class BadgeHceService : HostApduService() {

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray = try {
        dispatch(apdu)
    } catch (e: Exception) {
        // 6F 00 = "no precise diagnosis".
        AppLog.e(LOG, "APDU handling failed", e)
        // Any exception still returns a status word, so the reader gets a reply instead of the
        // service failing.
        byteArrayOf(0x6F.toByte(), 0x00)
    }

    private fun dispatch(apdu: ByteArray): ByteArray {
        // Anything shorter than 4 bytes lacks the CLA INS P1 P2 header.
        if (apdu.size < 4) {
            AppLog.w(LOG, "APDU too short (${apdu.size} bytes)")
            return SW_BAD_INS
        }
        // Masked to 0..255 because Byte is signed. Without it, 0x80 would read as -128 and never
        // match.
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF

        // SELECT by AID name (00 A4 04 00) is how the reader's transceive({00 A4 04 00, Lc,
        // AID}) arrives. Answer only our own AID; anyone else selected a stranger.
        if (cla == 0x00 && ins == 0xA4) {
            val ours = selectsOurAid(apdu)
            AppLog.d(LOG, if (ours) "SELECT AID ok — reader session opens"
                          else "SELECT with a foreign AID, refused")
            // A foreign AID gets 6D00, not 9000, so that reader's session is not opened.
            return if (ours) SW_OK else SW_BAD_INS
        }

        // All proprietary commands use class 0x80. Any other class is answered 6E00.
        if (cla != 0x80) {
            AppLog.w(LOG, "unexpected CLA 0x%02X".format(cla))
            return SW_BAD_CLA
        }

        return when (ins) {
            INS_GET_UID -> {
                AppLog.d(LOG, "GET_UID")
                // Bare UID with no length prefix, unlike GET_BLOB.
                CredentialStore.uid(this) + SW_OK
            }
            INS_GET_BLOB -> {   // only when enrolled
                val blob = CredentialStore.blob(this)
                if (blob == null) {
                    AppLog.w(LOG, "GET_BLOB refused: " +
                        if (CredentialStore.isEnrolled(this))
                            "credential locked (Keystore refused to unwrap)" else "not enrolled")
                    // A missing or locked credential both answer 6A82. Only the log tells them
                    // apart.
                    return SW_NOT_ENROLLED
                }
                val uid = CredentialStore.uid(this)
                AppLog.i(LOG, "GET_BLOB served (${blob.size} bytes) — the box now verifies the badge")
                // Layout is len, uid, blob, SW. A 7-byte UID with a 100-byte blob gives 1 + 7 +
                // 100 + 2 = 110 bytes.
                byteArrayOf(uid.size.toByte()) + uid + blob + SW_OK
            }
            INS_PUT_BLOB -> handlePut(apdu)   // enrollment by the box
            else -> {
                AppLog.w(LOG, "unknown INS 0x%02X".format(ins))
                SW_BAD_INS
            }
        }
    }

    /**
     * Enrollment: refused unless the badge owner armed the window on the badge screen. The
     * payload is `exp:u64BE · idLen · badge-id bytes · blob`.
     */
    private fun handlePut(apdu: ByteArray): ByteArray {
        // Checked first, so an unarmed badge answers 6985 whatever the payload.
        if (!CredentialStore.isEnrollmentArmed(this)) {
            AppLog.w(LOG, "PUT_BLOB refused: enrollment not armed (press Enroll on the badge screen first)")
            return SW_NOT_ARMED
        }
        // Needs the header, Lc and at least one data byte.
        if (apdu.size < 6) {
            AppLog.w(LOG, "PUT_BLOB without data")
            return SW_WRONG_DATA
        }
        // Single-byte Lc, so the payload is at most 255 bytes. Bytes after it, such as Le, are
        // ignored.
        val lc = apdu[4].toInt() and 0xFF
        if (apdu.size < 5 + lc) {
            AppLog.w(LOG, "PUT_BLOB truncated (Lc=$lc, got ${apdu.size - 5} bytes)")
            return SW_WRONG_DATA
        }
        val data = apdu.copyOfRange(5, 5 + lc)
        // Minimum is 8 expiry bytes, 1 idLen byte and at least 1 blob byte.
        if (data.size < 10) {
            AppLog.w(LOG, "PUT_BLOB payload too short (${data.size} bytes)")
            return SW_WRONG_DATA
        }
        var expiresAt = 0L
        // Big-endian: 00 00 00 00 00 00 01 00 gives 256.
        for (i in 0 until 8) expiresAt = (expiresAt shl 8) or (data[i].toLong() and 0xFF)
        val idLen = data[8].toInt() and 0xFF
        // At least one blob byte must follow the ID. With idLen 5, data needs 15 or more bytes.
        if (data.size < 9 + idLen + 1) {
            AppLog.w(LOG, "PUT_BLOB payload inconsistent (idLen=$idLen, ${data.size} bytes)")
            return SW_WRONG_DATA
        }
        val badgeId = String(data, 9, idLen, Charsets.UTF_8)
        val blob = data.copyOfRange(9 + idLen, data.size)

        CredentialStore.store(this, blob, badgeId, expiresAt)
        AppLog.i(LOG, "enrolled by the box as badge '$badgeId' (blob ${blob.size} bytes, expires $expiresAt)")
        // Limited to this package, matching the non-exported receiver.
        sendBroadcast(Intent(ACTION_CHANGED).setPackage(packageName))
        return SW_OK
    }

    override fun onDeactivated(reason: Int) {
        AppLog.d(LOG, "reader gone (${if (reason == DEACTIVATION_LINK_LOSS) "link loss" else "deselected"})")
    }

    /** Is this a SELECT by name (P1 = 04) naming exactly our AID? */
    private fun selectsOurAid(apdu: ByteArray): Boolean {
        if (apdu.size < 5) return false
        val p1 = apdu[2].toInt() and 0xFF
        if (p1 != 0x04) return false
        val lc = apdu[4].toInt() and 0xFF
        // Lc must equal the AID length exactly, so a prefix or a longer name is refused.
        if (lc != AID.size || apdu.size < 5 + lc) return false
        return apdu.copyOfRange(5, 5 + lc).contentEquals(AID)
    }

    companion object {
        private const val LOG = "Badge"

        /** Our ISO-DEP application id. */
        private val AID: ByteArray =
            byteArrayOf(0xF0.toByte(), 0x44, 0x56, 0x42, 0x41, 0x44, 0x47, 0x45)  // F0 "DVBADGE"

        /** Broadcast after the box enrolls us, so an open badge screen refreshes its status. */
        const val ACTION_CHANGED = "com.elsavik.link.badge.CHANGED"

        private const val INS_GET_UID = 0x10
        private const val INS_GET_BLOB = 0x20
        private const val INS_PUT_BLOB = 0x30

        private val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        private val SW_NOT_ENROLLED = byteArrayOf(0x6A.toByte(), 0x82.toByte())
        private val SW_NOT_ARMED = byteArrayOf(0x69.toByte(), 0x85.toByte())     // conditions of use not satisfied
        private val SW_WRONG_DATA = byteArrayOf(0x6A.toByte(), 0x80.toByte())
        private val SW_BAD_INS = byteArrayOf(0x6D.toByte(), 0x00)
        private val SW_BAD_CLA = byteArrayOf(0x6E.toByte(), 0x00)
    }
}
