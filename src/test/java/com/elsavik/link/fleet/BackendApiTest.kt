/*
 * Reads the fleet and searches it through BackendApi against a local backend started fresh for
 * each test. setUp starts the server, points the link.backend system property at its base address,
 * signs in and opens a BackendSession with the granted token, and tearDown undoes these steps in
 * reverse order. The tests cover paging, the merging of site, project, state, alerts, last command
 * and last photo into each FleetBox, search by several fields, and a token unknown to the server
 * surfacing as BackendApi.Unauthorized.
 */
package com.elsavik.link.fleet

import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** The fleet as the backend lists it, read into FleetBoxes against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {

    private lateinit var backend: BackendStandIn

    @Before fun setUp() = runBlocking {
        backend = BackendStandIn().start()
        System.setProperty("link.backend", backend.base)
        // The cast makes the setup fail outright if the credentials are not granted.
        val g = BackendAuth.authenticate("ines", "field-2024") as BackendAuth.Outcome.Granted
        BackendSession.open(g.username, g.group, g.token, g.expiresAt, g.refreshToken)
    }

    @After fun tearDown() {
        BackendSession.close()
        backend.stop()
        System.clearProperty("link.backend")
    }

    @Test fun fleetReadsDevicesTheirCataloguesAndAlertsAcrossPages() = runBlocking {
        // 35 more boxes than a page holds: the listing continues on hydra:next
        val extra = (5000 until 5035).onEach {
            backend.fleet.addDevice(JSONObject().put("id", it).put("imei", "35693803564${it}").put("state", 4)
                .put("stateSince", "2026-12-01T08:00:00+01:00").put("site", JSONObject.NULL))
        }
        // Id 9999 is not in the listing and drops out, while the requested order is kept: 4712,
        // the 35 added ids 5000 to 5034, then 4711.
        val boxes = BackendApi.fleet(listOf(4712) + extra + listOf(4711, 9999))
        assertEquals(listOf(4712) + extra + listOf(4711), boxes.map { it.id })

        val failing = boxes.first()
        assertEquals("Pont de Normandie", failing.siteName)
        assertEquals("Estuary bridges", failing.projectName)
        assertEquals("in.remote.monitoring", failing.stateEnum)
        // alerts come with their catalogue names and levels, the most critical first
        assertEquals(listOf("02.01.01", "03.02.01"), failing.alerts.map { it.code })
        assertEquals("Battery low", failing.alerts[0].name)
        assertEquals("#E53935", failing.alerts[0].levelColor)
        assertEquals(4, failing.criticality)

        val healthy = boxes.last()
        assertEquals("send stat", healthy.lastCommand!!.text)
        assertTrue(healthy.alerts.isEmpty())
        // its last photo is the schedule's last shot: 16 Dec 2026 18:00 in Paris
        assertEquals(1_797_440_400_000L, healthy.lastPhoto!!.takenAt)
        // The first added box was listed with a null site, so it has no site name.
        assertNull(boxes[1].siteName)
    }

    @Test fun searchFindsByNumberSiteAndProject() = runBlocking {
        assertEquals(listOf(4711), BackendApi.search("T-4711").map { it.id })
        assertEquals(listOf(4712), BackendApi.search("normandie").map { it.id })
        assertEquals(listOf(4711), BackendApi.search("Alpine").map { it.id })
        assertEquals(listOf(4712), BackendApi.search("356938035643817").map { it.id })
    }

    @Test fun aRejectedSessionIsUnauthorized() {
        // A new server instance does not know the token issued in setUp, so the next call is
        // refused; tearDown later stops this replacement because the field now holds it.
        backend.stop()
        backend = BackendStandIn().start()
        System.setProperty("link.backend", backend.base)
        try {
            runBlocking { BackendApi.photos(4711, 5) }
            // Reached only if the call returns; any exception other than Unauthorized also fails
            // the test.
            throw AssertionError("not refused")
        } catch (expected: BackendApi.Unauthorized) {
        }
    }
}
