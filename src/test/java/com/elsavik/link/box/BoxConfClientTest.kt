/*
 * Checks BoxConfClient: commands turns wanted key changes into "set conf" messages, and failure
 * and unexplained judge the ConfDocument the box sends back. failure gives a message, or null when
 * every wanted value was kept. unexplained is true only when some wanted key is neither kept nor
 * refused, which the comments treat as a message that may still be on its way.
 */
package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument
import com.elsavik.link.stats.ConfRefusal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conf client's rules: how changes become commands, and how an answering .conf is judged. */
@RunWith(RobolectricTestRunner::class)
class BoxConfClientTest {

    /**
     * Builds a ConfDocument whose other fields stay fixed, so each case differs only in its
     * values, cause, error, request and refusals.
     */
    private fun conf(
        values: Map<String, String>,
        cause: String? = "set conf",
        error: String? = null,
        request: String? = "k3x9pq",
        refusals: List<ConfRefusal> = emptyList(),
    ) = ConfDocument("20261215141207.conf", 0, cause, error, true, 4711, "Europe/Paris", values, emptyList(), null,
        request = request, refusals = refusals)

    @Test fun changesGoGroupedUnderTheSizeOfOneMessage() {
        // The value is trimmed (" on " gives "on"), and a single change carries no count.
        assertEquals(listOf("set conf motion_night = on"), BoxConfClient.commands(mapOf("motion_night" to " on ")))
        // Several changes carry their count, then each "key = value" pair, joined by ';'.
        assertEquals(
            listOf("set conf 2 motion_night = on;motion_cooldown_ms = 5000"),
            BoxConfClient.commands(linkedMapOf("motion_night" to "on", "motion_cooldown_ms" to "5000")),
        )
        // a group that would pass 1000 characters starts a new message
        val long = "x".repeat(600)
        // "set conf 2 a = 1;b = " plus 600 characters is 621 characters. Adding ";c = " and
        // another 600 would reach 1226, past 1000, so c is sent in a message of its own, with no
        // count.
        assertEquals(
            listOf("set conf 2 a = 1;b = $long", "set conf c = $long"),
            BoxConfClient.commands(linkedMapOf("a" to "1", "b" to long, "c" to long)),
        )
        try {
            // ';' is what separates the pairs, so a value containing one is rejected with an
            // IllegalArgumentException that names the key.
            BoxConfClient.commands(mapOf("smart_classes" to "person;car"))
            throw AssertionError("accepted a ';'")
        } catch (e: IllegalArgumentException) {
            assertEquals("smart_classes cannot contain ';'", e.message)
        }
    }

    @Test fun anAnswerIsJudgedByWhatItKeptAndWhatItRefused() {
        val wanted = linkedMapOf("motion_cooldown_ms" to "5000", "motion_night" to "on", "smart_resolution" to "960")
        // numbers compare by value
        val kept = conf(mapOf("motion_cooldown_ms" to "5000.0", "motion_night" to "on", "smart_resolution" to "960"))
        // "5000.0" counts as "5000", so every wanted value was kept: there is no failure and
        // nothing to explain.
        assertNull(BoxConfClient.failure(kept, wanted))
        assertFalse(BoxConfClient.unexplained(kept, wanted, null))

        val partly = conf(
            mapOf("motion_cooldown_ms" to "10000", "motion_night" to "off", "smart_resolution" to "960"),
            refusals = listOf(ConfRefusal("set conf motion_night", "needs a night camera")),
        )
        // motion_night was refused, with the reason the box gave. motion_cooldown_ms came back as
        // 10000 with no refusal, so it is listed as not kept, along with the cause of the answer.
        assertEquals(
            "Settings refused by the box: set conf motion_night: needs a night camera. " +
                "The box answered (set conf) without keeping: motion_cooldown_ms " +
                "(a message may have been lost or arrived late: refresh in a moment)",
            BoxConfClient.failure(partly, wanted),
        )
        // a key missing without its refusal means a message may still be on its way: ask again
        assertTrue(BoxConfClient.unexplained(partly, wanted, null))
        // When only motion_night is wanted, its refusal explains the missing value, so there is
        // nothing to ask again.
        assertFalse(BoxConfClient.unexplained(partly, mapOf("motion_night" to "on"), null))

        val refusedWhole = conf(emptyMap(), error = "busy capturing")
        // An error on the whole document becomes the entire message. Nothing is then left
        // unexplained, even though no wanted key was kept.
        assertEquals("Settings refused by the box: busy capturing", BoxConfClient.failure(refusedWhole, wanted))
        assertFalse(BoxConfClient.unexplained(refusedWhole, wanted, null))
    }
}
