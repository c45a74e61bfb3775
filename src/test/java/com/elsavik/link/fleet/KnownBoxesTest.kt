package com.elsavik.link.fleet

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The technician's shelf: starred boxes stay, recently opened ones stay for RECENT_DAYS. */
@RunWith(RobolectricTestRunner::class)
class KnownBoxesTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val day = 24L * 60 * 60 * 1000
    private val window = KnownBoxes.RECENT_DAYS * day

    private fun stored() = ctx.getSharedPreferences("followed_boxes", Context.MODE_PRIVATE).getString("boxes", null)!!

    @Test fun starredNeverLapseAndRecentOnesLapseAfterTheirWindow() {
        val now = System.currentTimeMillis()
        ctx.getSharedPreferences("followed_boxes", Context.MODE_PRIVATE).edit().putString("boxes", """[
            {"id":4711,"site":"Col du Lautaret","imei":"356938035643809","flagged":true,"openedAt":${now - 90 * day}},
            {"id":4712,"site":"Pont de Normandie","imei":"","flagged":false,"openedAt":${now - 8 * day}},
            {"id":4720,"site":"","imei":"","flagged":false,"openedAt":${now - 6 * day}},
            {"id":4730,"site":"Aiguille du Midi"}
        ]""").apply()

        // read as stored until something lists the shelf
        assertNotNull(KnownBoxes.entry(ctx, 4712))
        // a shelf written by the older FollowedBoxes (no flag, no clock) counts as starred
        assertEquals(listOf(4711, 4730, 4720), KnownBoxes.ids(ctx))
        // the lapsed box is written out of the stored list
        assertNull(KnownBoxes.entry(ctx, 4712))
        assertFalse(stored().contains("4712"))

        val opened = KnownBoxes.Entry(1, null, null, openedAt = now - window)
        assertEquals(listOf(opened), KnownBoxes.prune(listOf(opened), now - 1))
        assertTrue(KnownBoxes.prune(listOf(opened), now).isEmpty())
        assertEquals(1, KnownBoxes.prune(listOf(opened.copy(flagged = true)), now + 365 * day).size)
    }

    @Test fun touchStarAndForget() {
        KnownBoxes.touch(ctx, 4711, site = "Col du Lautaret", imei = "356938035643809")
        Thread.sleep(5)
        KnownBoxes.touch(ctx, 4712, site = "Pont de Normandie")
        assertEquals(listOf(4712, 4711), KnownBoxes.recent(ctx).map { it.id })

        // starring keeps the details; opening a starred box leaves it starred and its details in place
        KnownBoxes.setFlagged(ctx, 4711, true)
        KnownBoxes.touch(ctx, 4711)
        val starred = KnownBoxes.entry(ctx, 4711)!!
        assertEquals(Triple(true, "Col du Lautaret", "356938035643809"), Triple(starred.flagged, starred.site, starred.imei))
        assertEquals(listOf(4711), KnownBoxes.flagged(ctx).map { it.id })
        assertEquals(listOf(4712), KnownBoxes.recent(ctx).map { it.id })

        // a box starred without being opened gets a clock, so unstarring it starts its window
        Thread.sleep(5)
        KnownBoxes.setFlagged(ctx, 4720, true)
        KnownBoxes.setFlagged(ctx, 4720, false)
        val unstarred = KnownBoxes.entry(ctx, 4720)!!
        assertFalse(unstarred.flagged)
        assertTrue(System.currentTimeMillis() - unstarred.openedAt < 60_000)
        assertEquals(listOf(4711, 4720, 4712), KnownBoxes.ids(ctx))

        KnownBoxes.forget(ctx, 4711)
        assertFalse(KnownBoxes.isFlagged(ctx, 4711))
        assertEquals(listOf(4720, 4712), KnownBoxes.ids(ctx))
    }
}
