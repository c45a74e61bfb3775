package com.elsavik.link.fleet.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.KnownBoxes
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.elsavik.link.Host

/**
 * The Events tab, the gallery and the photo viewer, opened as their callers open them, on box
 * 4711 of the backend stand-in (a photo an hour, 08:00 to 18:00, 14 to 16 Dec 2026), starred by
 * a signed-in user. No test looks at pixels.
 */
@RunWith(RobolectricTestRunner::class)
class PhotosScreensTest {

    private lateinit var server: Host
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Host().apply { signIn() }
        KnownBoxes.setFlagged(ctx, 4711, true)
    }

    @After fun tearDown() = server.close()

    @Test fun eventsTabGroupsTheStarredBoxPhotosByDay() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val host = screen.get()
        val tab = EventsFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val grid = tab.requireView().findViewById<RecyclerView>(R.id.grid)
        val adapter = grid.adapter as EventsAdapter
        settle { adapter.currentList.size == 33 && grid.childCount > 0 }

        // one page of the box (the stand-in's pages hold 30): 16 and 15 Dec whole, 14 Dec from 11:00
        val days = adapter.currentList.filterIsInstance<Row.Day>()
        assertEquals(listOf(11, 11, 8), days.map { it.count })
        assertEquals(30, adapter.currentList.count { it is Row.Shot })
        val header = grid.getChildAt(0)
        assertEquals(days[0].label, header.findViewById<TextView>(R.id.tvDay).text.toString())
        assertEquals("11", header.findViewById<TextView>(R.id.tvCount).text.toString())
        val tile = grid.getChildAt(1).findViewById<TextView>(R.id.caption).text.toString()
        assertTrue(tile, tile.startsWith("T-4711 · ") && tile.endsWith("Timelapse"))
        // the one page held all the box has
        assertEquals("All photos shown", tab.requireView().findViewById<TextView>(R.id.btnMore).text.toString())
        // the tab would go on taking the fleet's snapshots in the tests that follow
        screen.pause().stop().destroy()
    }

    @Test fun galleryListsTheDaysThenADaysPhotosWhichOpenInTheViewer() {
        val gallery = Robolectric.buildActivity(
            GalleryActivity::class.java,
            GalleryActivity.intent(ctx, 4711, "T-4711", "Europe/Paris"),
        ).setup().get()
        val list = gallery.binding.list
        settle { list.childCount == 3 && text(list.getChildAt(2), R.id.tvRange) == "11 photos" }
        assertEquals("T-4711", gallery.binding.tvTitle.text.toString())
        assertEquals("33 photos", gallery.binding.tvSubtitle.text.toString())
        assertEquals(
            listOf("Wednesday 16 December", "Tuesday 15 December", "Monday 14 December"),
            (0 until 3).map { text(list.getChildAt(it), R.id.tvDay) },
        )

        // a day's timeline: its photos under hour headers, newest first
        list.getChildAt(0).performClick()
        settle { !gallery.pagesLoading && list.adapter is DayAdapter && list.childCount > 1 }
        val rows = (list.adapter as DayAdapter).currentList
        assertEquals((18 downTo 8).map { "%02d:00".format(it) }, rows.filterIsInstance<DayRow.Hour>().map { it.label })
        assertEquals(11, rows.count { it is DayRow.Shot })
        assertEquals("11 photos", gallery.binding.tvSubtitle.text.toString())
        assertTrue(gallery.binding.tvDay.text.endsWith("Wed 16 Dec 2026"))
        assertEquals("18:00", text(list.getChildAt(0), R.id.tvHeader))

        // a tap on the first photo opens the viewer on it, with the day's photos to swipe through
        list.getChildAt(1).performClick()
        val opened = shadowOf(gallery).nextStartedActivity
        val viewer = Robolectric.buildActivity(PhotoViewActivity::class.java, opened).setup().get()
        val b = viewer.binding
        assertEquals("1 / 11", b.counter.text.toString())
        val shown = (rows[1] as DayRow.Shot).photo
        assertEquals("T-4711 · ${Ago.dateTime(shown.takenAt)} · Timelapse", b.caption.text.toString())
        for (v in listOf(b.photo, b.controls, b.btnClose, b.btnSave, b.btnMore, b.btnDay, b.btnAllPhotos, b.btnPixels)) {
            assertEquals(View.VISIBLE, v.visibility)
        }
        // a timelapse shot has no proof, zones, objects or scene to offer
        for (v in listOf(b.btnProof, b.btnZones, b.btnObjects, b.btn3d, b.sceneHost)) assertEquals(View.GONE, v.visibility)

        // More: the photo's details
        b.btnMore.performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val about = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(about, about.startsWith(b.caption.text.toString()))

        // a swipe's step goes to the next photo of the day
        viewer.navigateCallback()(1)
        assertEquals("2 / 11", b.counter.text.toString())
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** Runs the main looper until [done], while the IO threads talk to the stand-in. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
