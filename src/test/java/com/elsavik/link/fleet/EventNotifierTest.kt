package com.elsavik.link.fleet

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import com.elsavik.link.Host
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.fleet.ui.DayAdapter
import com.elsavik.link.fleet.ui.DayRow
import com.elsavik.link.fleet.ui.GalleryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * EventNotifier's rounds, run as WorkManager runs its periodic work, on box 4712 of the backend
 * stand-in, starred by a signed-in user who allowed notifications and turned them on.
 */
@RunWith(RobolectricTestRunner::class)
class EventNotifierTest {

    private lateinit var host: Host
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val posted get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        host = Host().apply { signIn() }
        KnownBoxes.setFlagged(ctx, 4712, true)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        EventFilter.setNotify(ctx, true)
        EventNotifier.schedule(ctx)
    }

    @After fun tearDown() = host.close()

    @Test fun theFirstRoundSetsTheWatermarkAndTheNextNotifiesANewPhotoWhoseTapOpensItsDay() {
        round()
        assertTrue(posted.isEmpty())
        val mark = EventFilter.seen(ctx, 4712)!!

        // the box sends a detection a second later (the stand-in's photo times have whole seconds)
        Thread.sleep(1_000)
        host.backend.fleet.addPhoto(4712, "motion", "main")
        round()
        val n = posted.single()
        assertEquals("T-4712 · Detection", n.extras.getString("android.title"))
        // its thumbnail, from the CDN
        assertNotNull(n.getLargeIcon())
        assertTrue(EventFilter.seen(ctx, 4712)!! > mark)

        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup()
        Host.waitFor("the day") { !gallery.get().pagesLoading }
        assertTrue(gallery.get().binding.tvDay.text.startsWith("Today · "))
        val shown = (gallery.get().binding.list.adapter as DayAdapter).currentList.filterIsInstance<DayRow.Shot>()
        assertEquals(EventFilter.seen(ctx, 4712), shown.single().photo.takenAt)
        gallery.pause().stop().destroy()

        // nothing new: nothing more
        round()
        assertEquals(1, posted.size)
    }

    @Test fun aRoundWithoutASessionPostsThePausedNoticeOnce() {
        BackendSession.close()
        round()
        round()
        assertEquals(listOf("Photo alerts paused"), posted.map { it.extras.getString("android.title") })
    }

    /** One round of EventNotifier.Round, as WorkManager runs the scheduled work once it falls due. */
    private fun round() = assertEquals(listOf(ListenableWorker.Result.success()), host.runDueWork())
}
