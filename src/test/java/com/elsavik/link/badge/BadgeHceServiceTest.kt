/*
 * Sends raw command APDUs to BadgeHceService.processCommandApdu and checks the last two bytes of
 * each answer, the status word. StandInKeyStore is installed before the service is created. A read
 * fails until a blob is stored, and a PUT_BLOB is accepted only after
 * CredentialStore.armEnrollment. Arming covers a single enrollment: a second PUT_BLOB is refused.
 */
package com.elsavik.link.badge

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.StandInKeyStore

/** The reader's side of the badge protocol, APDU by APDU, as the box sends them. */
@RunWith(RobolectricTestRunner::class)
class BadgeHceServiceTest {

    private lateinit var service: BadgeHceService

    @Before fun setUp() {
        StandInKeyStore.install()
        service = Robolectric.buildService(BadgeHceService::class.java).create().get()
    }

    /**
     * Turns ints into bytes, so values above 0x7F such as 0xA4 can be written as plain numbers;
     * the second argument is passed as null.
     */
    private fun send(vararg bytes: Int) = service.processCommandApdu(ByteArray(bytes.size) { bytes[it].toByte() }, null)
    /**
     * Formats the status word as uppercase hex, for example the bytes 0x90 0x00 become "9000".
     */
    private fun sw(answer: ByteArray) = "%02X%02X".format(answer[answer.size - 2], answer[answer.size - 1])

    /**
     * The eight-byte AID that the select command in the first test carries.
     */
    private val aid = intArrayOf(0xF0, 0x44, 0x56, 0x42, 0x41, 0x44, 0x47, 0x45)

    /** PUT_BLOB: expiry 256, badge id "B7", blob 01 02 03. */
    private fun put() = send(0x80, 0x30, 0, 0, 14, 0, 0, 0, 0, 0, 0, 1, 0, 2, 'B'.code, '7'.code, 1, 2, 3)

    @Test fun enrollmentThenTheBoxReadsTheBadge() {
        assertEquals("9000", sw(send(0x00, 0xA4, 0x04, 0x00, 8, *aid)))
        val uid = send(0x80, 0x10, 0, 0)
        // The answer is 10 bytes: 8 bytes of identifier followed by the 2-byte status word, which
        // is why only the first 8 are kept below.
        assertEquals(10, uid.size)
        // Nothing is stored yet, so a read answers 6A82.
        assertEquals("6A82", sw(send(0x80, 0x20, 0, 0)))

        CredentialStore.armEnrollment(service)
        // Lc 14 covers an 8-byte expiry (00 00 00 00 00 00 01 00 = 256), the id length 2, the
        // bytes 'B' '7', and the 3 blob bytes: 8 + 1 + 2 + 3.
        assertEquals("9000", sw(put()))
        assertEquals("B7", CredentialStore.info(service)!!.badgeId)
        assertEquals(256L, CredentialStore.info(service)!!.expiresAt)
        // A successful enrollment sends exactly one broadcast, with ACTION_CHANGED.
        assertEquals(BadgeHceService.ACTION_CHANGED, shadowOf(service).broadcastIntents.single().action)
        // the window closes with the enrollment
        assertEquals("6985", sw(put()))

        val blob = send(0x80, 0x20, 0, 0)
        // A read answers with a length byte of 8, the 8 identifier bytes, the stored blob, and
        // then 90 00.
        val expected = byteArrayOf(8) + uid.copyOfRange(0, 8) + byteArrayOf(1, 2, 3, 0x90.toByte(), 0)
        assertArrayEquals(expected, blob)
    }

    @Test fun refusals() {
        // a foreign AID, and ours with a wrong length
        assertEquals("6D00", sw(send(0x00, 0xA4, 0x04, 0x00, 8, 0xA0, 0, 0, 0, 3, 0x10, 0x10, 0)))
        assertEquals("6D00", sw(send(0x00, 0xA4, 0x04, 0x00, 7, *aid.copyOf(7))))
        // The class byte 0x90 is refused with 6E00. An unknown instruction, or a one-byte command,
        // is refused with 6D00.
        assertEquals("6E00", sw(send(0x90, 0x10, 0, 0)))
        assertEquals("6D00", sw(send(0x80, 0x40, 0, 0)))
        assertEquals("6D00", sw(send(0x80)))
        // PUT_BLOB while not armed, then malformed ones while armed
        assertEquals("6985", sw(put()))
        CredentialStore.armEnrollment(service)
        // Lc says 14, but only 3 data bytes follow.
        assertEquals("6A80", sw(send(0x80, 0x30, 0, 0, 14, 0, 0, 0)))
        // The id length byte says 5, but only 2 id bytes follow, so the data cannot be split up.
        assertEquals("6A80", sw(send(0x80, 0x30, 0, 0, 11, 0, 0, 0, 0, 0, 0, 1, 0, 5, 'B'.code, '7'.code)))
        // Neither malformed PUT_BLOB stored anything.
        assertEquals(null, CredentialStore.info(service))
    }
}
