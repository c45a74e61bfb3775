package com.elsavik.link.fleet.ui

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
import org.junit.Assert.assertNull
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

/** The Boxes tab, hosted as HomeActivity hosts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BoxesScreensTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var host: Host

    @Before fun setUp() {
        host = Host().apply { signIn() }
        KnownBoxes.clear(ctx)
        FleetStore.clear()
    }

    @After fun tearDown() = host.close()

    @Test fun aStarredBoxShowsAsATileAndOpensItsCard() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        val view = open()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        waitUntil("the starred tile") { tiles(grid) == listOf("Starred", "T-4711") }
        val tile = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(tile.findViewById<View>(R.id.star).isShown)

        tile.performClick()
        val card = view.findViewById<View>(R.id.card)
        assertTrue(card.isShown)
        assertEquals("T-4711", card.text(R.id.tvTitle))
        // the shelf's reading of the box, its strip, identity and last command arrive from the backend
        waitUntil("the card's site") { card.text(R.id.tvSubtitle) == "Col du Lautaret · Alpine passes" }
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
        assertTrue(view.findViewById<View>(R.id.empty).isShown)
        val input = view.findViewById<EditText>(R.id.inputSearch)
        input.setText("normandie")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the hits") { tiles(grid) == listOf("Search results", "T-4712") }

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val card = view.findViewById<View>(R.id.card)
        assertEquals("Pont de Normandie · Estuary bridges", card.text(R.id.tvSubtitle))
        card.findViewById<View>(R.id.btnStar).performClick()
        assertTrue(KnownBoxes.isFlagged(ctx, 4712))
        waitUntil("the starred hit") {
            tiles(grid) == listOf("Search results", "T-4712", "Starred", "T-4712")
        }

        input.setText("nowhere at all")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("no match") { view.text(R.id.tvStatus) == "No box matches “nowhere at all”" }
        assertEquals(listOf("Starred", "T-4712"), tiles(grid))
    }

    @Test fun selectedBoxesAreRemovedFromThePhone() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        KnownBoxes.touch(ctx, 4712)
        val view = open()
        val grid = view.findViewById<RecyclerView>(R.id.grid)
        waitUntil("the shelf") { tiles(grid) == listOf("Starred", "T-4711", "Recently opened", "T-4712") }

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        waitUntil("the selection") { view.findViewById<View>(R.id.selectionBar).isShown }
        // while selecting, a tap selects too
        grid.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitUntil("two selected") { view.text(R.id.tvSelection) == "2 selected" }
        view.findViewById<View>(R.id.btnRemoveSelection).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertNull(KnownBoxes.entry(ctx, 4711))
        assertNull(KnownBoxes.entry(ctx, 4712))
        waitUntil("the empty shelf") { view.findViewById<View>(R.id.empty).isShown }
        assertFalse(view.findViewById<View>(R.id.selectionBar).isShown)
    }

    /** The Boxes tab in an activity, as HomeActivity adds it. */
    private fun open(): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BoxesFragment()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment.requireView()
    }

    /** The grid's headers and tile numbers, in order. */
    private fun tiles(grid: RecyclerView): List<String> =
        grid.children.map { it.findViewById<TextView>(R.id.tvHeader) ?: it.findViewById(R.id.tvTNumber) }
            .map { it.text.toString() }.toList()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            idle()
            Thread.sleep(20)
        }
    }
}
