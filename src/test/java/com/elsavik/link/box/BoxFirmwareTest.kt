/*
 * Checks which firmware updates BoxFirmware offers a box, against a local HttpServer that serves
 * the update manifests. The PW-BE manifest is always served. The CORE5 manifest answers 404 until
 * the test publishes it, and any other path is a 404. The link.updates property points BoxFirmware
 * at the server. refresh(force = true) reloads the manifests, and offers compares a BoxIdentity
 * with them.
 */
package com.elsavik.link.box

import com.elsavik.link.box.BoxFirmware.Offer
import com.elsavik.link.box.BoxFirmware.Part
import com.elsavik.link.stats.BoxIdentity
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which firmware a box is offered, against the two manifests the update server publishes. */
@RunWith(RobolectricTestRunner::class)
class BoxFirmwareTest {

    private lateinit var server: HttpServer
    /** The CORE5 manifest, or null while it is not published. */
    @Volatile private var core5Manifest: String? = null

    @Before fun setUp() {
        // Port 0 lets the system pick a free port; the actual port is read back from
        // server.address when the property is set.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/pw5-be/latest.json" -> """{"product":"pw5-be","version":"1.9.4"}"""
                "/dvbcam-core5/${BoxFirmware.CORE5}/manifest.json" -> core5Manifest
                else -> null
            }?.toByteArray()
            // A length of -1 means no response body, which is what a 404 sends; a 200 declares its
            // byte count.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
        System.setProperty("link.updates", "http://127.0.0.1:${server.address.port}")
    }

    @After fun tearDown() {
        server.stop(0)
        System.clearProperty("link.updates")
    }

    @Test fun versionsCompareNumericallyPartByPart() {
        // Versions compare part by part as numbers: 42 is greater than 5, even though "42" sorts
        // before "5" as text.
        assertTrue(BoxFirmware.compare("5.4.42", "5.4.5") > 0)
        // A missing part counts as 0, and the "-rc2" suffix leaves the result unchanged.
        assertEquals(0, BoxFirmware.compare("5.4", "5.4.0"))
        assertEquals(0, BoxFirmware.compare("5.4.3-rc2", "5.4.3"))
    }

    @Test fun olderPartsAreOfferedOnceTheirManifestsArePublished() = runBlocking {
        val older = BoxIdentity("DVB-CAM", coreFirmware = "5.4.23", pwbeFirmware = "1.9.1")
        val current = BoxIdentity("DVB-CAM", coreFirmware = "5.4.42", pwbeFirmware = "1.9.4")

        // Only the PW-BE manifest is published at this point, so the older box is offered only
        // PW-BE, from 1.9.1 to 1.9.4.
        BoxFirmware.refresh(force = true)
        assertEquals(listOf(Offer(Part.PWBE, "1.9.1", "1.9.4")), BoxFirmware.offers(older))

        core5Manifest = """{"product":"dvbcam-core5","version":"${BoxFirmware.CORE5}"}"""
        BoxFirmware.refresh(force = true)
        val offers = BoxFirmware.offers(older)
        // Once CORE5 is published both parts are offered, CORE5 first. Each offer carries the
        // command that would be sent to the box.
        assertEquals(listOf(Part.CORE5, Part.PWBE), offers.map { it.part })
        assertEquals(listOf("update core force 5.4.42", "update pwbe 1.9.4"), offers.map { it.command })
        // A box already on the published versions is offered nothing.
        assertEquals(emptyList<Offer>(), BoxFirmware.offers(current))
    }
}
