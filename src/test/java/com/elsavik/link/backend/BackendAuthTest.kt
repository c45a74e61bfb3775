/*
 * Checks the outcomes BackendAuth returns and how BackendSession renews itself, against a
 * BackendStandIn listening on loopback. Each test gets a freshly started BackendStandIn, whose
 * base address is published under the link.backend system property before any call is made.
 * tearDown stops it, closes the session and clears the property. BackendSession is used as a
 * single shared object, so a session left open would carry over into the next test. The tests rely
 * on the fixed accounts the BackendStandIn knows: ines, claire, paul and marc.
 */
package com.elsavik.link.backend

import com.elsavik.link.backend.BackendAuth.Outcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** Who the backend lets in, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class BackendAuthTest {

    private lateinit var backend: BackendStandIn

    @Before fun setUp() {
        // The property is set only after start, because base is read from the running
        // BackendStandIn.
        backend = BackendStandIn().start()
        System.setProperty("link.backend", backend.base)
    }

    @After fun tearDown() {
        backend.stop()
        // BackendSession is shared by every test, so it is closed here and no test begins already
        // signed in.
        BackendSession.close()
        System.clearProperty("link.backend")
    }

    @Test fun passwordGrantsOnlyEmployeesOfTheAllowedGroups() = runBlocking {
        val granted = BackendAuth.authenticate("ines", "field-2024") as Outcome.Granted
        assertEquals("INSTALL", granted.group)
        assertTrue(granted.expiresAt > System.currentTimeMillis())
        // Each refusal carries the backend's own reason string inside Outcome.Denied, so the
        // assertions compare whole values.
        assertEquals(Outcome.Denied("invalid_credentials"), BackendAuth.authenticate("ines", "wrong"))
        assertEquals(Outcome.Denied("group_not_allowed:SALES"), BackendAuth.authenticate("claire", "sales-only"))
        assertEquals(Outcome.Denied("not_employed"), BackendAuth.authenticate("paul", "gone-2023"))
        // A negative lifetime makes the backend issue a token that has already expired, so a
        // correct password now ends in token_expired.
        backend.tokenSeconds = -60
        assertEquals(Outcome.Denied("token_expired"), BackendAuth.authenticate("ines", "field-2024"))
    }

    @Test fun secondFactor() = runBlocking {
        // marc's password alone is not enough: the outcome is MfaRequired, and its
        // verificationToken is what verifyMfaCode takes next.
        val mfa = BackendAuth.authenticate("marc", "second-factor") as Outcome.MfaRequired
        assertEquals(Outcome.Denied("invalid_mfa_code"), BackendAuth.verifyMfaCode("000000", mfa.verificationToken))
        assertEquals("SYSADMIN", (BackendAuth.verifyMfaCode("424242", mfa.verificationToken) as Outcome.Granted).group)
    }

    @Test fun anExpiredSessionRenewsOnceWithItsRefreshToken() = runBlocking {
        val first = BackendAuth.authenticate("ines", "field-2024") as Outcome.Granted
        // The session is reopened with an expiry one millisecond in the past, so it counts as
        // logged out while it still holds the refresh token.
        BackendSession.open(first.username, first.group, first.token, System.currentTimeMillis() - 1, first.refreshToken)
        assertFalse(BackendSession.isLoggedIn())
        // ensureOpen renews the session with the held refresh token and returns true; the token it
        // gets back must differ from the first one.
        assertTrue(BackendSession.ensureOpen())
        assertTrue(BackendSession.token != first.token)
        // the spent refresh token is refused
        assertEquals(Outcome.Denied("refresh_rejected"), BackendAuth.refreshSession(first.refreshToken!!))
    }

    @Test fun aBackendThatDoesNotAnswerIsUnreachable() = runBlocking {
        // The backend is stopped before the call, so the connection is refused; Unreachable
        // carries the exception's simple class name.
        backend.stop()
        assertEquals(Outcome.Unreachable("ConnectException"), BackendAuth.authenticate("ines", "field-2024"))
    }
}
