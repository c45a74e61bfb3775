/*
 * Tests for `StatsRepository` listing and reading box 4711's uploaded files through
 * `BackendStandIn`. Each test starts the backend and points the `link.backend` system property at
 * it. It then authenticates and opens a `BackendSession`, and resets `extensionFilter` to null so
 * that whether the server filters by extension is learned again. `entries`, `recent` and
 * `filePage` list files newest first, and `text` and `document` fetch one entry. Every call fails
 * with `Unauthorized` once the session is rejected or closed.
 */
package com.elsavik.link.stats

import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.stats.StatsRepository.FileCursor
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn

/** Box 4711's uploaded files, listed and read through the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class StatsRepositoryTest {

    /**
     * Replaced on every `start`, including the restart inside a test.
     */
    private lateinit var backend: BackendStandIn
    /**
     * The Robolectric application context, which `text` and `document` take.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun start() {
        backend = BackendStandIn().start()
        // The property is set again after each start, since a new backend has its own base.
        System.setProperty("link.backend", backend.base)
    }

    @Before fun setUp() = runBlocking {
        start()
        // The cast fails the setup if the login is not granted.
        val granted = BackendAuth.authenticate("ines", "field-2024") as BackendAuth.Outcome.Granted
        BackendSession.open(granted.username, granted.group, granted.token, granted.expiresAt, granted.refreshToken)
        // Null means unknown, so one test's learned value does not leak into the next.
        StatsRepository.extensionFilter = null
    }

    /**
     * Closing the session and clearing the property leaves no backend address or login behind.
     */
    @After fun tearDown() {
        backend.stop()
        BackendSession.close()
        System.clearProperty("link.backend")
    }

    /**
     * Builds file names from UTC instants in the same stamp form as the fixture files.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)

    @Test fun listingNewestFirstByKind() = runBlocking {
        val stats = StatsRepository.entries(4711, 10, ".stats")
        // Newest first: the afternoon instant before the night's daily.
        assertEquals(listOf("20261215133045.stats", "20261215030012.stats"), stats.map { it.name })
        // The entry's time is the UTC instant matching the file name's stamp.
        assertEquals(Instant.parse("2026-12-15T13:30:45Z").toEpochMilli(), stats.first().loggedAtMs)
        // The server filtered by kind, and is now known to.
        assertEquals(true, StatsRepository.extensionFilter)
        // Only the `.conf` file is listed when that kind is asked for.
        assertEquals(listOf("20261215141207.conf"), StatsRepository.entries(4711, 10, ".conf").map { it.name })
        // The mixed first page, narrowed here.
        assertEquals(listOf("20261215141207.conf"), StatsRepository.recent(4711, ".conf").map { it.name })
    }

    @Test fun pagingPastTheFirstPage() = runBlocking {
        // 21 hourly instants after the two files on disk: 23 in all.
        val body = File("stubs/backend/files/4711/20261215133045.stats").readText()
        (0 until 21).forEach {
            // One hour apart, so each name sorts after the one before.
            val at = Instant.parse("2026-12-15T15:00:00Z").plusSeconds(3600L * it)
            // The added logs join the two fixture files, making 23.
            backend.addLog(4711, "${stamp.format(at)}.stats", body, at)
        }
        val first = StatsRepository.filePage(".stats", null, 4711)
        // A page holds 20 entries.
        assertEquals(20, first.entries.size)
        // The newest is the last one added, 20 hours after the first.
        assertEquals("20261216110000.stats", first.entries.first().name)
        // The cursor for the second page.
        assertEquals(FileCursor(true, 2), first.next)
        val second = StatsRepository.filePage(".stats", first.next, 4711)
        // The three left over: the earliest added log, then the two fixture files.
        assertEquals(listOf("20261215150000.stats", "20261215133045.stats", "20261215030012.stats"), second.entries.map { it.name })
        // No cursor after the last page.
        assertNull(second.next)
        // A limit past one page is met by reading on to the next one, stopping at 22 of the 23.
        assertEquals(22, StatsRepository.entries(4711, 22, ".stats").size)
    }

    @Test fun textAndDocumentOfAnEntry() = runBlocking {
        val instant = StatsRepository.entries(4711, 1, ".stats").single()
        // The text is the file's exact bytes.
        assertEquals(File("stubs/backend/files/4711/20261215133045.stats").readText(), StatsRepository.text(ctx, 4711, instant))
        // The newest `.stats` file is the instant report, and it parses.
        val doc = StatsRepository.document(ctx, 4711, instant)!!
        assertEquals("instant", doc.statsType)
        assertEquals(Instant.parse("2026-12-15T13:30:38Z").toEpochMilli(), doc.currentStatsDate)
        // A file that is not a report gives no document.
        backend.addLog(4711, "20261215150000.stats", "<html>502 Bad Gateway</html>", Instant.parse("2026-12-15T15:00:00Z"))
        // The malformed file is now the newest entry, and its document is null instead of an
        // exception.
        assertNull(StatsRepository.document(ctx, 4711, StatsRepository.entries(4711, 1, ".stats").single()))
    }

    @Test fun rejectedOrMissingSession() {
        // The daily, which no other test downloads (so none has cached it).
        val entry = runBlocking { StatsRepository.entries(4711, 2, ".stats").last() }
        // Restarted, the backend no longer knows the session's JWT.
        backend.stop()
        start()
        // Listing with the old token is rejected by the restarted backend.
        assertThrows(StatsRepository.Unauthorized::class.java) { runBlocking { StatsRepository.entries(4711, 10, ".stats") } }
        // Fetching text is rejected too, since this entry has to be downloaded.
        assertThrows(StatsRepository.Unauthorized::class.java) { runBlocking { StatsRepository.text(ctx, 4711, entry) } }
        // With no session at all, the call fails with the same `Unauthorized`.
        BackendSession.close()
        assertThrows(StatsRepository.Unauthorized::class.java) { runBlocking { StatsRepository.filePage(".stats", null, 4711) } }
    }
}
