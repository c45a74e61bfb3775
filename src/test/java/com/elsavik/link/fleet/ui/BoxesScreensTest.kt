/*
 * Drives the Boxes tab through its UI under Robolectric with a signed-in Host and its backend.
 * open() adds a BoxesFragment to a bare AppCompatActivity, tiles() reads the grid's header and
 * T-number texts in screen order, and waitUntil() polls a condition while idling the main looper,
 * because results arrive from background work. Every built activity is kept in screens so tearDown
 * can destroy it, and activity names the host most recently opened, whose started intents the
 * tests read. The tests cover starring, search, selection and removal, the refresh after sign-in,
 * a rejected session, the card's photo strip and buttons, and the nearby list with and without the
 * scan permission.
 */
package com.elsavik.link.fleet.ui

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elsavik.link.backend.LoginActivity
import com.elsavik.link.box.ui.BoxDetailActivity
import com.elsavik.link.boxlink.ui.BoxConnectActivity
import com.elsavik.link.boxlink.ui.FramingActivity
import com.elsavik.link.config.ui.BoxControlActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.elsavik.link.R
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.KnownBoxes
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import stubs.backend.Cdn

/** The Boxes tab, hosted as HomeActivity hosts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BoxesScreensTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var host: Host

    /**
     * The shelf is kept in shared preferences and FleetStore keeps its state between tests, so
     * both are cleared before any box is set up.
     */
    @Before fun setUp() {
        host = Host().apply { signIn() }
        KnownBoxes.clear(ctx)
        FleetStore.clear()
    }

    @After fun tearDown() {
        // a screen left running would take the next test's snapshots too
        screens.forEach { it.pause().stop().destroy() }
        host.close()
    }

    @Test fun aStarredBoxShowsAsATileAndOpensItsCard() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        val view = open()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        waitUntil("the starred tile") { tiles(grid) == listOf("Starred", "T-4711") }
        // Position 0 holds the Starred header, so the tile is the holder at position 1, and its
        // star marker shows because the box is starred.
        val tile = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(tile.findViewById<View>(R.id.star).isShown)

        tile.performClick()
        val card = view.findViewById<View>(R.id.card)
        assertTrue(card.isShown)
        // The title is set from the tile at once, while the subtitle, counter and entries fill in
        // later and are awaited.
        assertEquals("T-4711", card.text(R.id.tvTitle))
        // the shelf's reading of the box, its strip, identity and last command arrive from the backend
        waitUntil("the card's site") { card.text(R.id.tvSubtitle) == "Col du Lautaret · Alpine passes" }
        // The strip shows the first photo of the 12 read so far.
        waitUntil("the card's photos") { card.text(R.id.tvCounter) == "1 of 12" }
        val entries = card.findViewById<android.view.ViewGroup>(R.id.entries)
        waitUntil("the card's identity") {
            entries.children.any { (it as TextView).text.startsWith("Last command: send stat") }
        }

        // unstarred, the opened box stays on the phone among the recent ones
        card.findViewById<View>(R.id.btnStar).performClick()
        assertFalse(KnownBoxes.isFlagged(ctx, 4711))
        waitUntil("the recent tile") { tiles(grid) == listOf("Recently opened", "T-4711") }
    }

    @Test fun searchShowsHitsThatCanBeStarred() {
        val view = open()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        // With nothing on the shelf the empty view shows before any search.
        assertTrue(view.findViewById<View>(R.id.empty).isShown)
        val input = view.findViewById<EditText>(R.id.inputSearch)
        input.setText("normandie")
        // Setting the text alone does not search; the search key's editor action runs it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the hits") { tiles(grid) == listOf("Search results", "T-4712") }

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val card = view.findViewById<View>(R.id.card)
        assertEquals("Pont de Normandie · Estuary bridges", card.text(R.id.tvSubtitle))
        card.findViewById<View>(R.id.btnStar).performClick()
        assertTrue(KnownBoxes.isFlagged(ctx, 4712))
        waitUntil("the starred hit") {
            // Once starred, the hit appears both in the results and under Starred.
            tiles(grid) == listOf("Search results", "T-4712", "Starred", "T-4712")
        }

        // the star persists: a new Boxes tab shows it from the phone
        assertEquals(listOf("Starred", "T-4712"), tiles(open().findViewById(R.id.grid), "the starred box"))

        input.setText("T-4711")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A new search replaces the results section and leaves the Starred section as it was.
        waitUntil("the number's hit") { tiles(grid) == listOf("Search results", "T-4711", "Starred", "T-4712") }

        input.setText("nowhere at all")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("no match") { view.text(R.id.tvStatus) == "No box matches “nowhere at all”" }
        // A search with no match drops the results section and reports the query in the status
        // line.
        assertEquals(listOf("Starred", "T-4712"), tiles(grid))
    }

    @Test fun selectedBoxesAreRemovedFromThePhone() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        KnownBoxes.touch(ctx, 4712)
        val view = open()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        waitUntil("the shelf") { tiles(grid) == listOf("Starred", "T-4711", "Recently opened", "T-4712") }

        // A long click on the first tile starts selection.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        waitUntil("the selection") { view.findViewById<View>(R.id.selectionBar).isShown }
        // while selecting, a tap selects too
        grid.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitUntil("two selected") { view.text(R.id.tvSelection) == "2 selected" }
        // The remove button asks for confirmation; the positive button confirms and idle() lets
        // the removal run.
        view.findViewById<View>(R.id.btnRemoveSelection).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Both the starred and the recently opened box are gone from the shelf, and the selection
        // bar closes.
        assertNull(KnownBoxes.entry(ctx, 4711))
        assertNull(KnownBoxes.entry(ctx, 4712))
        waitUntil("the empty shelf") { view.findViewById<View>(R.id.empty).isShown }
        assertFalse(view.findViewById<View>(R.id.selectionBar).isShown)
    }

    @Test fun afterSignInTheGridShowsTheShelfAndTheStarredBoxesHealth() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        KnownBoxes.touch(ctx, 4712)
        // Here the real HomeActivity hosts the tab instead of open().
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { screens += it }.get()
        val grid = home.findViewById<RecyclerView>(R.id.grid)
        waitUntil("the shelf") { tiles(grid) == listOf("Starred", "T-4711", "Recently opened", "T-4712") }
        // fetchedAt turns positive once a refresh of the fleet has completed.
        waitUntil("the refresh") { FleetStore.state.value.fetchedAt > 0 }

        // the starred box is read from its latest .stats; the recent one only from the backend
        val starred = FleetStore.state.value.box(4711)!!
        assertNotNull(starred.health)
        assertNotNull(starred.service)
        val recent = FleetStore.state.value.box(4712)!!
        assertNull(recent.health)
        assertNull(recent.service)
        assertEquals(listOf("in.remote.monitoring", "Pont de Normandie"), listOf(recent.stateEnum, recent.siteName))
        assertEquals(listOf("Battery low", "No photo for 24 h"), recent.alerts.map { it.name })
    }

    @Test fun aRejectedSessionDuringARefreshLandsOnSignIn() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        val view = open()
        // The first refresh must finish with the valid token before the session is replaced.
        waitUntil("the refresh") { FleetStore.state.value.box(4711) != null && !FleetStore.state.value.refreshing }

        // the backend no longer knows the session's token
        BackendSession.open("ines", "INSTALL", "revoked")
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling onRefresh
        // on it runs what a pull-down gesture runs, which setRefreshing alone would not.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The rejected refresh finishes the hosting activity, starts LoginActivity and drops the
        // box from FleetStore.
        waitUntil("the sign-in screen") { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(FleetStore.state.value.box(4711))
    }

    @Test fun theCardShowsADetectionsZonesAndMotionProof() {
        val card = starredCard(4712)
        val photo = card.findViewById<ZoomPhotoView>(R.id.photo)
        // Waits until the card has switched zones on and holds a motion proof for box 4712's
        // detection photo.
        waitUntil("the detection's zones") { photo.showZones && photo.proof != null }
        assertEquals(2, photo.zones.size)
        // the zones are laid over the photo as fitted, which needs the photo's size through its crossfade
        waitUntil("the photo") { photo.drawable.intrinsicWidth == Cdn.SCREEN_WIDTH }
        assertTrue(photo.proof!!.pixels.isNotEmpty())
        assertTrue(card.text(R.id.tvCaption).endsWith(" · Detection"))
    }

    @Test fun theCardsButtonsOpenTheBoxsScreensAndItsDirectLink() {
        val card = starredCard(4711)
        // Clicks the view and returns the next intent the activity started, which Robolectric also
        // takes off its queue, so each check sees only that click's intent; null means nothing was
        // started.
        fun opened(click: Int): android.content.Intent? {
            card.findViewById<View>(click).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(BoxDetailActivity::class.java.name, 4711),
            opened(R.id.tvTitle)!!.let { listOf(it.component!!.className, it.getIntExtra("box", 0)) })
        // Without a direct link, live view goes through BoxConnectActivity.
        assertEquals(BoxConnectActivity::class.java.name, opened(R.id.btnLive)!!.component!!.className)
        assertEquals(listOf(BoxControlActivity::class.java.name, 4711),
            opened(R.id.btnRemote)!!.let { listOf(it.component!!.className, it.getIntExtra("device", 0)) })
        card.findViewById<ChipGroup>(R.id.photoChips).children.first { (it as Chip).text == "All photos" }.performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // a tap on the card's photo opens it in the viewer
        waitUntil("the card's photos") { card.text(R.id.tvCounter).endsWith(" of 12") }
        assertEquals(PhotoViewActivity::class.java.name, opened(R.id.photo)!!.component!!.className)

        // with the box's direct link open, live view opens at once and the remote first offers to close the link
        host.linkBox()
        assertEquals(FramingActivity::class.java.name, opened(R.id.btnLive)!!.component!!.className)
        // With the link open the remote button starts nothing at first and shows a dialog; its
        // negative button still leads on to BoxControlActivity.
        assertNull(opened(R.id.btnRemote))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(BoxControlActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun aRangeWidensWhenEmptyAndReadsItsNextPagesNearItsEnd() {
        val card = starredCard(4711)
        waitUntil("the strip") { card.text(R.id.tvCounter) == "1 of 12" }
        val chips = card.findViewById<ChipGroup>(R.id.photoChips)
        fun chip(label: String) = chips.children.first { (it as Chip).text == label }

        // the last hour holds no photo: a wider range shows
        chip("Last hour").performClick()
        // Done once some chip is checked and the range's progress indicator is hidden.
        waitUntil("a wider range") { chips.checkedChipId != View.NO_ID && !card.findViewById<View>(R.id.rangeProgress).isShown }
        assertTrue(chips.checkedChipId != chip("Last hour").id)

        // all 33 photos, read 12 at a time as the swipes near the end of what was read
        chip("All").performClick()
        waitUntil("the whole range") { chips.checkedChipId == chip("All").id && card.text(R.id.tvCounter) == "1 of 33" }
        val photo = card.findViewById<ZoomPhotoView>(R.id.photo)
        for (n in 2..33) {
            // The swipe sits inside the condition and is retried on every poll until the counter
            // reads n, so waiting for the next 12 photos needs no separate step.
            waitUntil("photo $n") { photo.onSwipe!!(1); card.text(R.id.tvCounter) == "$n of 33" }
        }
    }

    @Test fun nearbyListsTheBoxesHeardAndOpensTheirControls() {
        // the host's box advertises nearby
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val view = open()
        idle()
        view.findViewById<View>(R.id.btnNearby).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The box heard nearby is listed first, followed by an entry for choosing another box.
        assertEquals(listOf("T-4711", "Another box…"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Tapping the first entry opens BoxControlActivity with 4711 under the "device" extra.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val control = shadowOf(activity).nextStartedActivity
        assertEquals(BoxControlActivity::class.java.name, control.component!!.className)
        assertEquals(4711, control.getIntExtra("device", 0))
    }

    @Test fun withoutTheScanPermissionNearbyOpensTheControlsWhoseConnectionAsksForIt() {
        shadowOf(ctx).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val view = open()
        view.findViewById<View>(R.id.btnNearby).performClick()
        val control = shadowOf(activity).nextStartedActivity
        assertEquals(BoxControlActivity::class.java.name, control.component!!.className)
        // Without the permission the nearby button skips the list and opens the controls with no
        // "device" extra.
        assertFalse(control.hasExtra("device"))

        // connecting from there by Bluetooth asks for the permission
        val controls = Robolectric.buildActivity(BoxControlActivity::class.java, control).setup().also { screens += it }.get()
        controls.findViewById<View>(R.id.btnConnect).performClick()
        val choice = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The first option of the connection choice starts BoxConnectActivity, which is built from
        // that intent and shows the permission message.
        choice.performItemClick(choice.adapter.getView(0, null, choice), 0, 0)
        val connect = Robolectric.buildActivity(BoxConnectActivity::class.java, shadowOf(controls).nextStartedActivity)
            .setup().also { screens += it }.get()
        assertEquals(ctx.getString(R.string.connect_ble_permission), connect.findViewById<TextView>(R.id.tvBleStatus).text.toString())
    }

    /**
     * Set by open(), so it is always the host of the most recently opened tab; started intents are
     * read from it.
     */
    private lateinit var activity: AppCompatActivity
    /**
     * Every built controller is added here so tearDown can pause, stop and destroy it.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** The Boxes tab in an activity, as HomeActivity adds it. */
    private fun open(): View {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { screens += it }.get()
        val fragment = BoxesFragment()
        // commitNow adds the fragment synchronously, so requireView() returns its view right
        // after; idle() then runs what was posted to the main looper meanwhile.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment.requireView()
    }

    /** The grid's headers and tile numbers, in order, once it shows [what]. */
    /** The card of box [id], starred, opened from its tile on the tab. */
    private fun starredCard(id: Int): View {
        KnownBoxes.setFlagged(ctx, id, true)
        val view = open()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        waitUntil("the tile") { tiles(grid) == listOf("Starred", "T-$id") }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        return view.findViewById(R.id.card)
    }

    private fun tiles(grid: RecyclerView, what: String): List<String> {
        // For a freshly opened tab: waits until the grid has at least one child, then reads it
        // once without waiting for a particular content.
        waitUntil(what) { grid.childCount > 0 }
        return tiles(grid)
    }

    /** The grid's headers and tile numbers, in order. */
    private fun tiles(grid: RecyclerView): List<String> =
        grid.children.map { it.findViewById<TextView>(R.id.tvHeader) ?: it.findViewById(R.id.tvTNumber) }
            .map { it.text.toString() }.toList()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Advances the main looper by 50 ms, running the tasks posted on it that fall due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Polls roughly every 20 ms, idling the main looper each time so results posted from
     * background work are delivered, and gives up after 15 seconds.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // check throws IllegalStateException with the message "no " followed by what.
            check(System.currentTimeMillis() < end) { "no $what" }
            idle()
            Thread.sleep(20)
        }
    }
}
