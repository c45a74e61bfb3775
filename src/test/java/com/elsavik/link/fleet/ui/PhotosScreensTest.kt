package com.elsavik.link.fleet.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import com.elsavik.link.box.BoxConfClient
import com.elsavik.link.databinding.ActivityPhotoViewBinding
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.motion.EventRecordActivity
import com.elsavik.link.motion.SceneActivity
import com.elsavik.link.recognition.EventRecord
import java.io.ByteArrayOutputStream
import org.robolectric.shadows.ShadowToast
import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elsavik.link.R
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.EventFilter
import com.elsavik.link.fleet.FleetPhotoJson
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.KnownBoxes
import com.elsavik.link.recognition.PhotoFilter
import com.elsavik.link.recognition.Verdict
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.elsavik.link.Host

/**
 * The Events tab, the gallery and the photo viewer, opened as their callers open them, on box
 * 4711 of the backend stand-in (a photo an hour, 08:00 to 18:00, 14 to 16 Dec 2026), starred by
 * a signed-in user, and box 4712 (a detection every two hours, 09:00 to 17:00, 13 to 15 Dec, with
 * what the box recognised in turn: a person, a car, a dog, a movement, nothing). No test looks at
 * pixels.
 */
@RunWith(RobolectricTestRunner::class)
class PhotosScreensTest {

    private lateinit var server: Host
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Host().apply { signIn() }
        KnownBoxes.setFlagged(ctx, 4711, true)
        FleetStore.clear()
    }

    @After fun tearDown() {
        // a screen left running would go on taking the fleet's snapshots in the tests that follow
        screens.forEach { it.pause().stop().destroy() }
        server.close()
    }

    @Test fun eventsTabGroupsTheStarredBoxPhotosByDay() {
        val tab = openEvents()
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
        // the rest of the box's photos on asking for more
        val more = tab.requireView().findViewById<TextView>(R.id.btnMore)
        assertEquals("Show more photos", more.text.toString())
        more.performClick()
        settle { adapter.currentList.count { it is Row.Shot } == 33 }
        assertEquals(listOf(11, 11, 11), adapter.currentList.filterIsInstance<Row.Day>().map { it.count })
        assertEquals("All photos shown", more.text.toString())
    }

    @Test fun eventsFilteredToPeopleShowTheDetectionsWhereTheBoxSawAPerson() {
        KnownBoxes.setFlagged(ctx, 4712, true)
        val view = openEvents().requireView()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        val adapter = grid.adapter as EventsAdapter
        settle { adapter.currentList.count { it is Row.Shot } == 42 }
        view.findViewById<ChipGroup>(R.id.filterChips).children.first { (it as Chip).text == "People" }.performClick()

        // 4712's schedule recognises a person in every fifth photo, read from each photo's metadata
        settle { adapter.currentList.count { it is Row.Shot } == 3 && !view.findViewById<View>(R.id.status).isShown }
        val shots = adapter.currentList.filterIsInstance<Row.Shot>()
        assertEquals(listOf("2026-12-15T11:00", "2026-12-14T15:00", "2026-12-13T09:00"), shots.map { paris(it.photo.takenAt) })
        assertTrue(shots.all { it.verdict == Verdict.PERSON })
        assertEquals(PhotoFilter.PEOPLE, EventFilter.get(ctx).kind)

        // a tap opens the viewer on that photo, with the filtered ones to swipe through
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, opened.component!!.className)
        assertEquals(shots.map { it.photo.hash }, FleetPhotoJson.decodeList(opened.getStringExtra("photos")).map { it.hash })
        assertEquals(0, opened.getIntExtra("index", -1))
    }

    @Test fun theBoxChooserNarrowsTheFeedToTheBoxesTicked() {
        KnownBoxes.setFlagged(ctx, 4712, true)
        val view = openEvents().requireView()
        val adapter = view.findViewById<RecyclerView>(R.id.grid).adapter as EventsAdapter
        // the sites come with the fleet's first reading
        settle { adapter.currentList.count { it is Row.Shot } == 42 && FleetStore.state.value.box(4712) != null }
        val chip = view.findViewById<Chip>(R.id.chipBoxes)
        assertEquals("All starred boxes", chip.text.toString())

        // the starred boxes, all ticked while none is chosen
        chip.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        settle { list.childCount == 2 }
        assertEquals(listOf("T-4711 · Col du Lautaret", "T-4712 · Pont de Normandie"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        assertEquals(listOf(true, true), (0 until list.count).map { list.isItemChecked(it) })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("T-4712", chip.text.toString())
        settle { adapter.currentList.filterIsInstance<Row.Shot>().let { s -> s.size == 12 && s.all { it.photo.deviceId == 4712 } } }
    }

    @Test fun theBellAsksToNotifyThenSchedulesTheRoundsWhichOffCancels() {
        val bell = openEvents().requireView().findViewById<View>(R.id.btnNotify)
        fun rounds() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("event-notifications").get().map { it.state }

        bell.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        assertFalse(EventFilter.get(ctx).notify)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(EventFilter.get(ctx).notify)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), rounds())
        // watching starts now
        assertTrue(EventFilter.seen(ctx, 4711)!! > System.currentTimeMillis() - 60_000)

        bell.performClick()
        assertFalse(EventFilter.get(ctx).notify)
        assertEquals(listOf(WorkInfo.State.CANCELLED), rounds())
    }

    @Test fun aDaysTimelineCountsItsKindsAndBackReturnsToTheDays() {
        val day = ZonedDateTime.of(2026, 12, 13, 12, 0, 0, 0, ZoneId.of("Europe/Paris")).toInstant().toEpochMilli()
        val gallery = gallery(GalleryActivity.intent(ctx, 4712, "T-4712", "Europe/Paris", day))
        val b = gallery.binding
        fun chips() = b.filterChips.children.map { (it as Chip).text.toString() }.toList()
        fun rows() = (b.list.adapter as DayAdapter).currentList

        // 4712's detections of 13 Dec, every two hours from 09:00, counted by what the box recognised in each
        settle { !gallery.pagesLoading && !gallery.reader.busy && chips()[3] == "People 1" }
        assertEquals("Sun 13 Dec 2026", b.tvDay.text.toString())
        assertEquals(listOf("All 5", "Detections 5", "Timelapse 0", "People 1", "Vehicles 1", "Animals 1", "Moved 1"), chips())
        assertEquals(listOf(9, 11, 13, 15, 17), b.hours.counts.indices.filter { b.hours.counts[it] == 1 })

        b.filterChips.children.first { (it as Chip).text == "Vehicles 1" }.performClick()
        settle { rows().size == 2 }
        assertEquals(DayRow.Hour("11:00"), rows()[0])
        assertEquals("Vehicles: 1 of 5 photos", b.tvSubtitle.text.toString())

        // the next day, then back to the list of days
        b.btnNextDay.performClick()
        settle { !gallery.pagesLoading && rows().isNotEmpty() }
        assertEquals("Mon 14 Dec 2026", b.tvDay.text.toString())
        b.btnBack.performClick()
        assertFalse(gallery.isFinishing)
        settle { b.list.adapter is DaysAdapter && b.list.childCount == 3 }
        assertEquals(listOf("Tuesday 15 December", "Monday 14 December", "Sunday 13 December"),
            (0 until 3).map { text(b.list.getChildAt(it), R.id.tvDay) })
    }

    @Test fun aBoxWithoutPhotosSaysItsArchiveIsEmpty() {
        val gallery = gallery(GalleryActivity.intent(ctx, 4720, "T-4720"))
        settle { gallery.binding.progress.visibility == View.GONE }
        assertTrue(gallery.binding.tvEmpty.isShown)
    }

    @Test fun theDatePickerRefusesTomorrow() {
        val gallery = gallery(GalleryActivity.intent(ctx, 4711, "T-4711", day = System.currentTimeMillis()))
        settle { !gallery.pagesLoading }
        // today's timeline has no next day
        assertFalse(gallery.binding.btnNextDay.isEnabled)

        gallery.binding.btnPickDate.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(dialog.datePicker.maxDate in today until tomorrow)

        // a day before it opens
        dialog.updateDate(2026, Calendar.DECEMBER, 14)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { !gallery.pagesLoading && gallery.binding.list.childCount > 0 }
        assertEquals("Mon 14 Dec 2026", gallery.binding.tvDay.text.toString())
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
        // with the EXIF rows the box wrote
        assertTrue(about, "• Camera: Elsavik DVB-CAM wide\n" in about)
        assertTrue(about, "• Software: dvbcam-core5 5.4.42\n" in about)

        // a swipe's step goes to the next photo of the day
        viewer.navigateCallback()(1)
        assertEquals("2 / 11", b.counter.text.toString())
    }

    /** The viewer as [PhotoViewActivity.open] starts it on [photo] of [list], from another screen. */
    private fun viewer(photo: FleetPhoto, list: List<FleetPhoto> = listOf(photo)): PhotoViewActivity {
        val caller = open(AppCompatActivity::class.java, null).get()
        PhotoViewActivity.open(caller, photo, list)
        return open(PhotoViewActivity::class.java, shadowOf(caller).nextStartedActivity).get()
    }

    @Test fun aLonePhotoSwipesOnThroughItsBoxPhotosPageByPage() {
        val newest = runBlocking { PhotoLibrary.page(4711, 1, 1) }.photos.single()
        val screen = viewer(newest)
        val b = screen.binding
        // the box's first page (30 at the stand-in) joins the photo
        settle { b.counter.text.toString() == "1 / 30" }
        Host.fling(b.photo, -300f)
        assertEquals("2 / 30", b.counter.text.toString())
        Host.fling(b.photo, 300f)
        assertEquals("1 / 30", b.counter.text.toString())
        // near the list's end, the next page; then the empty one says the box is walked
        repeat(28) { screen.navigateCallback()(1) }
        settle { b.counter.text.toString() == "29 / 33" }
        repeat(4) { screen.navigateCallback()(1) }
        settle { screen.rangeTotal == 33 }
        assertEquals("33 / 33", b.counter.text.toString())
    }

    @Test fun aDetectionShowsItsOverlaysVerdictAndObjects() {
        val screen = viewer(runBlocking { PhotoLibrary.page(4712, 1, 1) }.photos.single())
        val b = screen.binding
        settle { b.btnObjects.visibility == View.VISIBLE }
        assertTrue(b.caption.text.toString(), b.caption.text.endsWith(" · Detection\nBox AI · Person · 87%"))
        for (v in listOf(b.btnProof, b.btnZones, b.btn3d)) assertEquals(View.VISIBLE, v.visibility)
        assertEquals(listOf(6, 7), b.photo.zones)
        b.btnObjects.performClick()
        assertEquals("• person 87%", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test fun theSceneStandsInTheViewerOrOpensOnTheLearnedDepth() {
        val photos = runBlocking { PhotoLibrary.page(4712, 1, 30) }.photos
        val screen = viewer(photos[0], photos)
        val b = screen.binding
        // the box's scene of the shot, inline, with the person it found placed in it
        settle { b.btn3d.visibility == View.VISIBLE && screen.screenShown }
        b.btn3d.performClick()
        settle { b.sceneHost.visibility == View.VISIBLE }
        // Robolectric draws no frame of its own: the screen is drawn as a screenshot draws it
        val root = screen.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        settle { b.sceneLabels.placed.isNotEmpty() }
        assertEquals("6.0 m", b.sceneLabels.placed.single().text)
        assertTrue(b.sceneLabels.placed.single().at != null)
        assertTrue(b.cause.text.toString(), "On this photo: Person at " in b.cause.text)

        // a shot whose person's feet are cut off has no scene of its own: its camera's scene opens,
        // built on the depth learned in the box's last .conf, kept on the phone once read (as the
        // zone screen reads it)
        runBlocking { BoxConfClient(ctx, 4712).latest() }
        screen.navigateCallback()(2)
        settle { b.btn3d.visibility == View.VISIBLE && b.btnObjects.visibility == View.VISIBLE }
        b.btn3d.performClick()
        val scene = open(SceneActivity::class.java, shadowOf(screen).nextStartedActivity).get()
        val facts = scene.findViewById<TextView>(R.id.tvFacts)
        settle { facts.text.isNotEmpty() }
        assertTrue(facts.text.toString(), facts.text.startsWith("Box 3.0 m above the ground, tilted 20° down · 10 people learned"))
    }

    /** More, then its Event record button, once the shot's event is read. */
    private fun askRecord(b: ActivityPhotoViewBinding) {
        settle { b.btn3d.visibility == View.VISIBLE }
        b.btnMore.performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
    }

    @Test fun theEventRecordOpensIsSavedWhereTheUserPicksAndCloses() {
        val photos = runBlocking { PhotoLibrary.page(4712, 1, 2) }.photos
        val screen = viewer(photos[0], photos)
        val b = screen.binding
        askRecord(b)
        settle { shadowOf(screen).peekNextStartedActivity() != null }
        val record = open(EventRecordActivity::class.java, shadowOf(screen).nextStartedActivity).get()
        val shown = texts(record.window.decorView)
        assertTrue(shown.toString(), "reason: person" in shown.joinToString("\n"))
        assertTrue(shown.toString(), "Look 1/6 · 0.0 s · 32 cell(s) changed" in shown)

        // Save: the user picks a file, the record's zip goes there
        buttons(record.window.decorView).first { it.text == "Save the record" }.performClick()
        val pick = shadowOf(record).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        val uri = Uri.parse("content://documents/record.zip")
        val file = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(uri, file)
        shadowOf(record).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("Record saved", ShadowToast.getTextOfLatestToast())
        assertEquals(6, EventRecord.parse(file.toByteArray()).looks.size)
        buttons(record.window.decorView).first { it.text == "Close" }.performClick()
        assertTrue(record.isFinishing)

        // the next shot's box kept no record of it
        screen.navigateCallback()(1)
        askRecord(b)
        settle { b.cause.text.toString() == ctx.getString(R.string.photo_record_none) }
    }

    @Test fun aPhotoTheCdnDoesNotHaveSaysItCouldNotBeLoaded() {
        val known = runBlocking { PhotoLibrary.page(4711, 1, 1) }.photos.single()
        val screen = viewer(known.copy(hash = "0".repeat(40)))
        val b = screen.binding
        // the screen-size image fails, then the original it falls back to
        settle { b.cause.text.toString() == ctx.getString(R.string.photo_load_failed) }
        assertTrue(b.btnPixels.isChecked)
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens a screen as its caller does; it is closed after the test. */
    private fun <T : Activity> open(type: Class<T>, intent: Intent?): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private lateinit var activity: AppCompatActivity
    private val screens = mutableListOf<ActivityController<*>>()

    /** The Events tab in an activity, as HomeActivity adds it. */
    private fun openEvents(): EventsFragment {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { screens += it }.get()
        val tab = EventsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        return tab
    }

    private fun gallery(intent: Intent) =
        Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().also { screens += it }.get()

    private fun paris(epochMs: Long) =
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.of("Europe/Paris")).toLocalDateTime().toString()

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
