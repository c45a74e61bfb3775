package com.elsavik.link.boxlink

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.box.BoxStandIn

/** The direct link's client against the box stand-in: who may configure, and how refusals surface. */
@RunWith(RobolectricTestRunner::class)
class BoxApiTest {

    private lateinit var box: BoxStandIn

    @Before fun setUp() {
        box = BoxStandIn().start()
    }

    @After fun tearDown() {
        // BoxSession is shared state, so closing it here keeps one test's session from carrying
        // into the next.
        BoxSession.close()
        box.stop()
    }

    /**
     * Signs in only; the client is not the session's until a test opens BoxSession with it.
     */
    private fun signedIn() = BoxApi(box.host, box.port).apply { auth(BoxCredential.Ticket(box.issueTicket())) }

    /**
     * Passes only on an IllegalStateException with that prefix; any other exception propagates and
     * fails the test.
     */
    private inline fun refused(message: String, call: () -> Unit) {
        try {
            call()
            fail("not refused: $message")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.startsWith("Direct configuration requires offline mode"))
        }
    }

    @Test fun configurationNeedsTheSessionsClientInOfflineMode() {
        val api = signedIn()
        assertEquals("T-4711", api.boxIdentity.getString("tNumber"))
        assertEquals("ready", api.status().getString("boxState"))

        refused("a client that is not the session's") { api.config() }
        BoxSession.open(api)
        assertTrue(BoxSession.isConnected)
        refused("before offline mode") { api.sendCommand("reboot") }
        refused("framing capture before offline mode") { api.framingCapture() }

        BoxSession.offlineConfiguration = true
        // The lookup matches the box's identity, so 4711 (from "T-4711") returns this client and
        // 4712 returns null.
        assertEquals(api, BoxSession.configurationApi(4711))
        assertNull(BoxSession.configurationApi(4712))
        api.setConfig("photo.iso", "400")
        assertEquals("400", box.config["photo.iso"])
        api.sendCommand("reboot")
        assertEquals("reboot", api.commands().getJSONObject(0).getString("command"))
    }

    @Test fun refusalsBecomeApiExceptionsAndAnExpiredSessionCloses() {
        val api = signedIn()
        BoxSession.open(api)
        BoxSession.offlineConfiguration = true
        try {
            api.setConfig("no.such.key", "1")
            fail()
        } catch (e: BoxApi.ApiException) {
            assertEquals("HTTP 400: unknown_key (no.such.key)", e.message)
            // A 400 refusal leaves the session open.
            assertSame(api, BoxSession.api)
        }
        try {
            BoxApi(box.host, box.port).auth(BoxCredential.Ticket("made-up"))
            fail()
        } catch (e: BoxApi.ApiException) {
            assertEquals(401, e.code)
            assertEquals("ticket_unknown", e.detail)
        }

        box.dropSessions()
        try {
            api.status()
            fail()
        } catch (e: BoxApi.ApiException) {
            assertEquals(401, e.code)
        }
        assertFalse(BoxSession.isConnected)
    }

    @Test fun aBoxThatStopsAnsweringEndsTheSession() {
        val api = signedIn()
        BoxSession.open(api)
        // A refused connection arrives as the raw ConnectException rather than an ApiException,
        // yet the session is still cleared.
        box.stop()
        try {
            api.status()
            fail()
        } catch (e: java.net.ConnectException) {
        }
        assertNull(BoxSession.api)
    }
}
