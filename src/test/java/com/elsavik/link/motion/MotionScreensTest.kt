package com.elsavik.link.motion

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elsavik.link.R
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxCredential
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.boxlink.ui.BoxCommandsActivity
import com.elsavik.link.boxlink.ui.BoxConnectActivity
import com.elsavik.link.boxlink.ui.BoxHubActivity
import com.elsavik.link.boxlink.ui.BoxStatusActivity
import com.elsavik.link.boxlink.ui.FramingActivity
import com.elsavik.link.recognition.EventRecord
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLooper
import com.elsavik.link.Host

/**
 * The motion and box link screens, opened as their callers open them, with a signed-in user and
 * a direct link in offline mode to the box stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MotionScreensTest {

    private lateinit var host: Host
    private val box get() = host.box

    @Before fun setUp() {
        host = Host().apply { signIn(); linkBox() }
    }

    @After fun tearDown() = host.close()

    /** Runs the main looper (and its clock) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun shown(activity: Activity) = texts(activity.window.decorView).joinToString("\n")

    private fun button(activity: Activity, text: String): Button =
        buttons(activity.window.decorView).first { it.text.toString() == text }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun motionSettingsShowsWhatItLoadsAndArmsTheBox() {
        val screen = Robolectric.buildActivity(MotionSettingsActivity::class.java).setup().get()
        waitFor("the first load") { "Feature disabled, incompatible mission or disarmed" in shown(screen) }
        val text = shown(screen)
        // the schedule's detection windows, the schema's editors and the tuning view
        assertTrue(text, "0 8 * * 1-5 motion on\n0 18 * * 1-5 motion off" in text)
        assertTrue(text, "motion_cooldown_ms — Pause after a detection (ms)" in text)
        assertTrue(text, "What is worth a photo" in text)

        button(screen, "Arm").performClick()
        waitFor("the armed status") { "order armed" in shown(screen) }
        assertTrue(box.armed)
    }

    @Test fun zoneEditorShowsTheBoxZonesAndSavesADrawnOne() {
        box.config["motion_zones"] = ZoneDocument.build("wide", 0, 0, listOf(ZonePolygon(points = mutableListOf(
            ZonePoint(0.1f, 0.1f), ZonePoint(0.5f, 0.1f), ZonePoint(0.5f, 0.5f))))).toString()
        val screen = Robolectric.buildActivity(MotionZoneActivity::class.java).setup().get()
        val editor = screen.findViewById<ZoneEditorView>(R.id.editor)
        waitFor("the box's zones") { editor.zones.size == 1 }
        assertEquals(View.VISIBLE, editor.visibility)
        assertEquals("T-4711 · wide-angle camera", screen.findViewById<TextView>(R.id.tvSubtitle).text.toString())

        screen.findViewById<View>(R.id.btnNewZone).performClick()
        screen.findViewById<View>(R.id.btnSave).performClick()
        waitFor("the saved zones") { ZoneDocument.parse(box.config["motion_zones"])?.zones?.size == 2 }
        assertEquals(2, ZoneDocument.parse(box.config["motion_zones"])!!.revision)
    }

    @Test fun connectListsItsSearchesAndOpensTheHubOnATypedAddress() {
        val controller = Robolectric.buildActivity(BoxConnectActivity::class.java).setup()
        val screen = controller.get()
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.listBleBoxes).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.listBoxes).visibility)
        assertEquals(screen.getString(R.string.connect_none_yet), screen.findViewById<TextView>(R.id.tvSearching).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.tvBleStatus).text.isNotBlank())

        val before = BoxSession.api
        screen.findViewById<EditText>(R.id.inputIp).setText("${box.host}:${box.port}")
        screen.findViewById<View>(R.id.btnConnect).performClick()
        waitFor("the new session") { BoxSession.api !== before && BoxSession.isConnected }
        // the account the user signed in with opened it
        assertEquals("ines", BoxSession.api!!.username)
        assertEquals(BoxHubActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test fun framingShowsTheLiveViewWhileStarted() {
        val controller = Robolectric.buildActivity(FramingActivity::class.java).setup()
        val screen = controller.get()
        waitFor("a frame") { "Roll 1° · pitch -3° · not level" == screen.findViewById<TextView>(R.id.tvLevel).text.toString() }
        assertTrue(box.framing)
        waitFor("the readouts") { screen.findViewById<TextView>(R.id.tvSharpness).text.startsWith("Sharpness ") }
        controller.pause().stop()
        waitFor("the live view to stop") { !box.framing }
    }

    @Test fun hubStatusAndCommandsShowTheConnectedBox() {
        val hub = Robolectric.buildActivity(BoxHubActivity::class.java).setup().get()
        assertEquals("T-4711", hub.findViewById<TextView>(R.id.tvBoxName).text.toString())
        assertEquals("3.2.0 · PW-BE 1.9.4 · ${box.host}:${box.port}", hub.findViewById<TextView>(R.id.tvBoxIdentity).text.toString())
        assertEquals("Connected as installer", hub.findViewById<TextView>(R.id.tvConnectedAs).text.toString())

        val status = Robolectric.buildActivity(BoxStatusActivity::class.java).setup().get()
        waitFor("the status") { status.findViewById<TextView>(R.id.tvMode).text.toString() == "detection" }
        assertEquals("T-4711 · app 3.2.0", status.findViewById<TextView>(R.id.tvIdentity).text.toString())
        assertEquals(6, status.findViewById<GridLayout>(R.id.tileGrid).childCount)

        val commands = Robolectric.buildActivity(BoxCommandsActivity::class.java).setup().get()
        commands.findViewById<EditText>(R.id.inputCommand).setText("send conf")
        commands.findViewById<View>(R.id.btnSend).performClick()
        val journal = commands.findViewById<LinearLayout>(R.id.journalContainer)
        waitFor("the journal") { journal.childCount == 1 }
        assertEquals("send conf", box.journal.single().getString("command"))
        assertTrue(texts(journal).last().endsWith(" · ok"))
    }

    @Test fun sceneAndEventRecordOpenWithMinimalData() {
        val app = RuntimeEnvironment.getApplication()
        val scene = Robolectric.buildActivity(SceneActivity::class.java, SceneActivity.of(app, 4711, "wide")).setup().get()
        assertEquals("T-4711 · wide-angle camera", scene.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        // nothing learned of this camera: the scene says so instead of drawing
        assertEquals(scene.getString(R.string.scene_nothing_learned), scene.findViewById<TextView>(R.id.tvEmpty).text.toString())

        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("event.json"))
                z.write(JSONObject().put("verdict", JSONObject().put("decision", "sent"))
                    .put("looks", org.json.JSONArray().put(JSONObject().put("t", 0).put("changed", 12))).toString().toByteArray())
                z.putNextEntry(ZipEntry("looks.gray"))
                z.write(ByteArray(EventRecord.CELLS))
            }
        }.toByteArray()
        EventRecordActivity.open(scene, EventRecord.parse(zip), "Door")
        val record = Robolectric.buildActivity(EventRecordActivity::class.java, shadowOf(scene).nextStartedActivity).setup().get()
        val text = shown(record)
        assertTrue(text, "decision: sent" in text)
        assertTrue(text, "Look 1/1 · 0.0 s · 12 cell(s) changed" in text)
    }
}
