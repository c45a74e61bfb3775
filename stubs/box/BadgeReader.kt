/*
 * STAND-IN for the camera box's NFC badge reader, part of the box stand-in (BoxStandIn). Held
 * against a phone, it speaks ISO 7816-4 APDUs to the phone's badge (the app's HCE service): it
 * selects the badge application, reads the phone's UID, then writes it a new badge (which the
 * phone takes only while its owner armed enrolment), and the box remembers that badge
 * ([BoxStandIn.enrolBadge]); a phone that refuses the write is read instead, and the box tells
 * whether it knows the badge it read.
 */
package stubs.box

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64

class BadgeReader(private val box: BoxStandIn) {

    private val random = SecureRandom()

    /** One hold of the phone against the reader, talking through [transceive]; what the reader did. */
    fun hold(transceive: (ByteArray) -> ByteArray): String {
        val selected = transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID)
        if (sw(selected) != OK) return "no badge application (${sw(selected)})"
        val uidAnswer = transceive(command(INS_GET_UID))
        if (sw(uidAnswer) != OK) return "no UID (${sw(uidAnswer)})"
        val uid = uidAnswer.copyOfRange(0, uidAnswer.size - 2)

        // a new badge: its id, a secret only this box knows, valid for a year
        val badgeId = "B-${box.tNumber}-${box.badges.size + 1}"
        val blob = ByteArray(32).also(random::nextBytes)
        val expires = System.currentTimeMillis() / 1000 + 365L * 24 * 3600
        val payload = ByteArrayOutputStream().apply {
            for (shift in 56 downTo 0 step 8) write((expires shr shift).toInt() and 0xFF)
            write(badgeId.length)
            write(badgeId.toByteArray())
            write(blob)
        }.toByteArray()
        val written = transceive(command(INS_PUT_BLOB) + payload.size.toByte() + payload)
        if (sw(written) == OK) {
            box.enrolBadge(uid, blob)
            return "wrote badge $badgeId to ${hex(uid)}"
        }

        val read = transceive(command(INS_GET_BLOB))
        if (sw(read) != OK) return "refused the write (${sw(written)}), no badge to read (${sw(read)})"
        val length = read[0].toInt() and 0xFF
        val readUid = read.copyOfRange(1, 1 + length)
        val readBlob = read.copyOfRange(1 + length, read.size - 2)
        val known = box.badges[Base64.getEncoder().encodeToString(readUid)] == Base64.getEncoder().encodeToString(readBlob)
        return "read badge ${hex(readUid)}: " + if (known) "known, enrolled by this box" else "unknown to this box"
    }

    private fun command(ins: Int) = byteArrayOf(0x80.toByte(), ins.toByte(), 0x00, 0x00)

    /** The status word ending an answer, as hex. */
    private fun sw(answer: ByteArray) = if (answer.size < 2) "none" else hex(answer.copyOfRange(answer.size - 2, answer.size))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    private companion object {
        /** The badge application's id: F0 "DVBADGE". */
        val AID = byteArrayOf(0xF0.toByte()) + "DVBADGE".toByteArray()
        const val INS_GET_UID = 0x10
        const val INS_GET_BLOB = 0x20
        const val INS_PUT_BLOB = 0x30
        const val OK = "9000"
    }
}
