/*
 * Opens the motion, zone, scene, connect, hub, status, commands and framing activities under
 * Robolectric, against a Host that signs a user in and links a box before each test. Each test
 * builds an activity, pumps the main looper through waitFor until the screen shows an expected
 * state, and clicks buttons found by walking the view tree with texts, buttons and leaves.
 * Confirmation dialogs are accepted with confirm. Assertions check both the views and what reached
 * the box: its config, crontab, journal, arming, motion and framing state, and the BoxSession
 * singleton.
 */
package com.elsavik.link.motion

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elsavik.link.R
import com.elsavik.link.badge.CredentialStore
import com.elsavik.link.box.ui.BoxDetailActivity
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
import com.elsavik.link.fleet.PhotoCache
import com.elsavik.link.fleet.PhotoLibrary
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import com.elsavik.link.Host

/**
 * The motion and box link screens, opened as their callers open them, with a signed-in user and
 * a direct link in offline mode to the box stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MotionScreensTest {

    /**
     * A fresh host for every test, set in setUp, so no box state carries over between tests.
     */
    private lateinit var host: Host
    /**
     * A getter, so each access reads host.box again rather than a copy taken at construction.
     */
    private val box get() = host.box

    @Before fun setUp() {
        // The sign-in gives the account that later opens the box session, which is why the connect
        // test expects its username.
        host = Host().apply { signIn(); linkBox() }
    }

    /**
     * JUnit runs this after every test, passed or failed.
     */
    @After fun tearDown() = host.close()

    /** Runs the main looper (and its clock) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A wall-clock limit of 15 seconds; when it passes, check throws IllegalStateException
        // naming what was awaited.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Advances the paused main looper's clock by 50 ms, running any tasks due by then; the
            // sleep lets work on other threads move on in real time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first in child order; Buttons and EditTexts are TextViews too, so their labels and
     * contents are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Joined with newlines, so an assertion can match the texts of adjacent views as one
     * multi-line string.
     */
    private fun shown(activity: Activity) = texts(activity.window.decorView).joinToString("\n")

    /**
     * first throws NoSuchElementException when no button has exactly this text.
     */
    private fun button(activity: Activity, text: String): Button =
        buttons(activity.window.decorView).first { it.text.toString() == text }

    /**
     * CheckBox is a Button subclass, so checkboxes are returned too; the hub test relies on this
     * to find its offline toggle.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun motionSettingsShowsWhatItLoadsAndArmsTheBox() {
        val screen = Robolectric.buildActivity(MotionSettingsActivity::class.java).setup().get()
        // This text appears only after the status has loaded, so the other assertions run on a
        // fully loaded screen.
        waitFor("the first load") { "Feature disabled, incompatible mission or disarmed" in shown(screen) }
        val text = shown(screen)
        // the schedule's detection windows, the schema's editors and the tuning view
        assertTrue(text, "0 8 * * 1-5 motion on\n0 18 * * 1-5 motion off" in text)
        assertTrue(text, "motion_cooldown_ms — Pause after a detection (ms)" in text)
        assertTrue(text, "What is worth a photo" in text)

        button(screen, "Arm").performClick()
        waitFor("the armed status") { "order armed" in shown(screen) }
        assertTrue(box.armed)
        // the armed box sees motion in grid zones 3 and 4: the refreshed status tells of the trigger
        box.motion.detect(listOf(3, 4), 41)
        button(screen, "Refresh status").performClick()
        waitFor("the trigger") { "1 trigger(s) today" in shown(screen) }
        assertTrue(shown(screen), "zone(s) 3, 4 · score 41\ncapture image camera wide send" in shown(screen))
    }

    /** Taps the positive button of the dialog on show, once shown. */
    private fun confirm() {
        // Runs pending main-looper work first so the dialog is showing; the cast fails if the
        // latest dialog is not an androidx AlertDialog.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Whether the settings screen's last task ended (its buttons come back). */
    private fun idle(screen: Activity) = button(screen, "Arm").isEnabled

    /** The editor under the advanced parameter [key]'s label. */
    private fun editor(screen: Activity, key: String): View {
        // The editor is the label's next sibling; if the label were its parent's last child,
        // getChildAt would return null and the cast below would fail.
        val label = leaves(screen.window.decorView).first { it is TextView && it.text.startsWith("$key — ") }
        val fields = label.parent as ViewGroup
        return fields.getChildAt(fields.indexOfChild(label) + 1)
    }

    /** The views under [view] that hold no others. */
    private fun leaves(view: View): List<View> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { leaves(view.getChildAt(it)) } else listOf(view)

    @Test fun motionSettingsSavesParametersWindowsAndTuningAndTests() {
        val screen = Robolectric.buildActivity(MotionSettingsActivity::class.java).setup().get()
        waitFor("the first load") { "order disarmed" in shown(screen) }

        // advanced parameters: a number and the 12-zone mask, saved after the confirmation, then read back
        (editor(screen, "motion_cooldown_ms") as EditText).setText("20000")
        ((editor(screen, "motion_zone_mask") as GridLayout).getChildAt(11) as CheckBox).isChecked = false
        button(screen, "Save parameters").performClick()
        confirm()
        // 2047 has the low eleven bits set and bit 11 clear, matching only the twelfth box
        // unchecked; idle waits until the read-back has finished too.
        waitFor("the parameters saved and read back") { box.config["motion_zone_mask"] == "2047" && idle(screen) }
        assertEquals("20000", box.config["motion_cooldown_ms"])
        // The reloaded grid keeps the twelfth box cleared, so the saved mask was read back from
        // the box.
        assertFalse(((editor(screen, "motion_zone_mask") as GridLayout).getChildAt(11) as CheckBox).isChecked)

        // a time window added, then the schedule saved with the crontab it was read with
        button(screen, "Add a window").performClick()
        // Adding a window asks for confirmation before the window is added.
        confirm()
        button(screen, "Save windows").performClick()
        confirm()
        // The weekdays are written as a list, 1,2,3,4,5, where the box's crontab had the range
        // 1-5.
        waitFor("the saved windows") { "0 8 * * 1,2,3,4,5 motion on" in box.crontab && idle(screen) }
        // A crontab line that is not a detection window survives the save.
        assertTrue("0 12 * * * capture image send" in box.crontab)

        // tuning: a sensitivity sent to /motion/config, the settings read again
        button(screen, "High").performClick()
        button(screen, "Save").performClick()
        // Choosing High and saving must set motion_sensitivity on the box before the screen goes
        // idle again.
        waitFor("the tuning read again") { box.config["motion_sensitivity"] == "high" && idle(screen) }

        // the test without capture: the reference first, then the verdict, each with the box's frame
        button(screen, "Test without triggering a capture").performClick()
        // The first test run only takes a reference; the second compares against it.
        waitFor("the reference") { "Reference captured: now change the scene, then run the test again." in shown(screen) && idle(screen) }
        button(screen, "Test without triggering a capture").performClick()
        waitFor("the verdict") { "still · code 0 · score 1\nTest complete, no capture triggered." in shown(screen) }
        // Exactly one ImageView on the screen, and it now holds the frame the box returned.
        assertTrue(leaves(screen.window.decorView).filterIsInstance<ImageView>().single().drawable != null)
        // Neither test run counted as a trigger on the box.
        assertEquals(0, box.triggersToday)
    }

    @Test fun zoneEditorShowsTheBoxZonesAndSavesADrawnOne() {
        // The box starts with one triangular zone for the wide camera.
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
        // The box's document started at revision 1 when read, and one accepted save makes it 2.
        assertEquals(2, ZoneDocument.parse(box.config["motion_zones"])!!.revision)
    }

    @Test fun aZoneSavedOverAStaleRevisionIsRefusedAndReadAgain() {
        // Passes revision - 1 to build, so the stored document reads back as the given revision,
        // as the saves here and in the previous test show.
        fun document(revision: Int, vararg x: Float) = ZoneDocument.build("wide", 0, revision - 1, x.map { left ->
            ZonePolygon(points = mutableListOf(ZonePoint(left, 0.1f), ZonePoint(left + 0.2f, 0.1f), ZonePoint(left + 0.2f, 0.5f)))
        }).toString()
        box.config["motion_zones"] = document(1, 0.1f)
        val screen = Robolectric.buildActivity(MotionZoneActivity::class.java).setup().get()
        val editor = screen.findViewById<ZoneEditorView>(R.id.editor)
        waitFor("the box's zones") { editor.zones.size == 1 }
        // someone else saves two zones meanwhile
        box.config["motion_zones"] = document(2, 0.1f, 0.5f)

        screen.findViewById<View>(R.id.btnNewZone).performClick()
        screen.findViewById<View>(R.id.btnSave).performClick()
        val banner = screen.findViewById<TextView>(R.id.tvBanner)
        waitFor("the refusal") { banner.text.toString() == "The box settings changed in the meantime. They have been read again: try again." }
        // The reread replaces the editor's zones with the box's two, so the unsaved new zone is
        // gone.
        waitFor("the box's zones read again") { editor.zones.map { it.points.first().x } == listOf(0.1f, 0.5f) }
        screen.findViewById<View>(R.id.btnSave).performClick()
        // Saving from the reread revision 2 is accepted and makes it 3.
        waitFor("the saved zones") { ZoneDocument.parse(box.config["motion_zones"])!!.revision == 3 }
    }

    @Test fun learnedDepthShowsHidesAndIsForgottenUnlessTheBoxKeepsIt() {
        val screen = Robolectric.buildActivity(MotionZoneActivity::class.java).setup().get()
        val editor = screen.findViewById<ZoneEditorView>(R.id.editor)
        val learned = screen.findViewById<Button>(R.id.btnLearned)
        // The learned depth is loaded from the box in the background, so the test waits for it.
        waitFor("the learned depth") { editor.learned != null }
        assertEquals(3, editor.learned!!.people)
        // A tap hides the overlay, clearing editor.learned and switching the label to the show
        // text; the next tap shows it again.
        learned.performClick()
        assertEquals(null, editor.learned)
        assertEquals(screen.getString(R.string.zone_learned_show), learned.text.toString())
        learned.performClick()

        // a firmware that takes `reset depth` for a plain reset keeps what it learned: refused
        box.motion.resetsDepth = false
        val banner = screen.findViewById<TextView>(R.id.tvBanner)
        // A long press asks to forget the depth and waits for confirmation.
        learned.performLongClick()
        confirm()
        waitFor("the refusal") { banner.text.startsWith("Depth not forgotten · The box kept what it learned") }
        // After the refusal the button stays, since the box still has the depth.
        assertEquals(View.VISIBLE, learned.visibility)

        box.motion.resetsDepth = true
        learned.performLongClick()
        confirm()
        waitFor("the depth forgotten") { banner.text.toString() == "✓ Scene depth forgotten on T-4711 · the box learns again." }
        // Once forgotten, the button is hidden and the box's learned depth is empty.
        assertEquals(View.GONE, learned.visibility)
        assertEquals(0, box.motion.learnedDepth.length())
    }

    @Test fun aFreshPhotoAskedOfTheBoxIsTakenFromTheBackend() {
        val screen = Robolectric.buildActivity(MotionZoneActivity::class.java).setup().get()
        val refresh = screen.findViewById<View>(R.id.btnRefreshPhoto)
        waitFor("the screen ready") { refresh.isEnabled }
        refresh.performClick()
        waitFor("the new photo") { refresh.isEnabled }
        // The refresh sends exactly one command to the box, a capture from the wide camera at size
        // XL.
        assertEquals("capture image camera wide size XL send", box.journal.single().getString("command"))
        // the box's capture, published by the backend, is this camera's latest photo now
        val sent = runBlocking { PhotoLibrary.page(4711, 1, 1) }.photos.single()
        assertEquals(sent.hash, PhotoCache.latest(screen, 4711, "wide")!!.hash)
    }

    @Test fun connectListsItsSearchesAndOpensTheHubOnATypedAddress() {
        val controller = Robolectric.buildActivity(BoxConnectActivity::class.java).setup()
        val screen = controller.get()
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.listBleBoxes).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.listBoxes).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.tvBleStatus).text.isNotBlank())

        // the box announces itself on this network
        waitFor("the box on this network") { screen.findViewById<LinearLayout>(R.id.listBoxes).childCount == 1 }
        // A found box is listed as its name, then host:port.
        assertEquals("T-4711 · ${box.host}:${box.port}", texts(screen.findViewById(R.id.listBoxes)).single())

        // nothing listens there
        val closed = ServerSocket(0).use { it.localPort }
        screen.findViewById<EditText>(R.id.inputIp).setText("${box.host}:$closed")
        screen.findViewById<View>(R.id.btnConnect).performClick()
        val status = screen.findViewById<TextView>(R.id.tvConnectStatus)
        // Only the prefix is compared, because the message carries the error after it.
        waitFor("the failure") { status.text.startsWith(screen.getString(R.string.connect_failed, "")) }

        val before = BoxSession.api
        screen.findViewById<EditText>(R.id.inputIp).setText("${box.host}:${box.port}")
        screen.findViewById<View>(R.id.btnConnect).performClick()
        // The identity check makes sure a new api object replaced the previous session's.
        waitFor("the new session") { BoxSession.api !== before && BoxSession.isConnected }
        // the account the user signed in with opened it
        assertEquals("ines", BoxSession.api!!.username)
        // On success the screen starts the hub and finishes itself.
        assertEquals(BoxHubActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    /** The box advertising nearby, and the connect screen with its row, Bluetooth on and allowed. */
    private fun nearbyBox(): Pair<BoxConnectActivity, Button> {
        val app = RuntimeEnvironment.getApplication()
        // Granting both permissions lets the screen scan for and connect to the box over
        // Bluetooth.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val screen = Robolectric.buildActivity(BoxConnectActivity::class.java).setup().get()
        val list = screen.findViewById<LinearLayout>(R.id.listBleBoxes)
        waitFor("the box nearby") { list.childCount == 1 }
        // The nearby box is the list's only child, a Button.
        return screen to list.getChildAt(0) as Button
    }

    @Test fun bluetoothHandshakeJoinsTheBoxHotspotAndOpensTheHub() {
        val (screen, row) = nearbyBox()
        // The row shows the box's name and its signal strength.
        assertEquals("T-4711 · -58 dBm", row.text.toString())
        // the phone's Wi-Fi brings the box's hotspot up: its DHCP server is the box
        row.performClick()

        waitFor("the hub") { screen.isFinishing }
        assertEquals(BoxHubActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // the ticket of the offer opened the session, over the hotspot
        assertEquals("installer", BoxSession.api!!.username)
        // Network equality is by its id, so the session's network is the one with id 30.
        assertEquals(ShadowNetwork.newInstance(30), BoxSession.wifi!!.network)
        assertEquals("detection", BoxSession.api!!.status().getString("mode"))
    }

    @Test fun aBadgeTheBoxDoesNotKnowIsRefused() {
        // the box cannot check the account (no backend): the phone presents its badge instead
        box.backend = null
        // A badge is stored on the phone; the box does not know it, since it cannot reach a
        // backend.
        CredentialStore.store(RuntimeEnvironment.getApplication(), byteArrayOf(1, 2, 3), "B7", 0)
        val (screen, row) = nearbyBox()
        row.performClick()
        val status = screen.findViewById<TextView>(R.id.tvConnectStatus)
        // The rejection message carries the box's reason, badge_unknown.
        waitFor("the refusal") { status.text.toString() == screen.getString(R.string.connect_ble_rejected, "badge_unknown") }
    }

    @Test fun framingShowsTheLiveViewWhileStarted() {
        val controller = Robolectric.buildActivity(FramingActivity::class.java).setup()
        val screen = controller.get()
        // The level readout appears once a frame has arrived.
        waitFor("a frame") { "Roll 1° · pitch -3° · not level" == screen.findViewById<TextView>(R.id.tvLevel).text.toString() }
        // Starting the screen turned the box's live view on.
        assertTrue(box.framing)
        waitFor("the readouts") { screen.findViewById<TextView>(R.id.tvSharpness).text.startsWith("Sharpness ") }
        // the box's gradient, with the sharp edge where it wraps, lit without clipping
        assertEquals("Sharpness 100 · sharp", screen.findViewById<TextView>(R.id.tvSharpness).text.toString())
        assertEquals("Exposure · good", screen.findViewById<TextView>(R.id.tvExposure).text.toString())

        screen.findViewById<View>(R.id.btnCaptureRef).performClick()
        waitFor("the reference photo") { screen.findViewById<TextView>(R.id.tvFramingStatus).text.toString() == screen.getString(R.string.framing_captured) }
        // and it stays while frames go on coming
        val served = box.frames
        waitFor("two more frames") { box.frames >= served + 2 }
        assertEquals(screen.getString(R.string.framing_captured), screen.findViewById<TextView>(R.id.tvFramingStatus).text.toString())
        // Pausing and stopping the activity must turn the box's live view off.
        controller.pause().stop()
        waitFor("the live view to stop") { !box.framing }
    }

    @Test fun hubShowsTheConnectedBoxAndOpensItsSections() {
        val hub = Robolectric.buildActivity(BoxHubActivity::class.java).setup().get()
        assertEquals("T-4711", hub.findViewById<TextView>(R.id.tvBoxName).text.toString())
        // The identity line joins the app version, a second version string and host:port.
        assertEquals("3.2.0 · PW-BE 1.9.4 · ${box.host}:${box.port}", hub.findViewById<TextView>(R.id.tvBoxIdentity).text.toString())
        assertEquals("Connected as installer", hub.findViewById<TextView>(R.id.tvConnectedAs).text.toString())
        // the four sections open their screens
        mapOf(R.id.sectionStatus to BoxStatusActivity::class, R.id.sectionCommands to BoxCommandsActivity::class,
            R.id.sectionMotion to MotionSettingsActivity::class, R.id.sectionFraming to FramingActivity::class).forEach { (id, screen) ->
            hub.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
        }
        // offline mode (on since the link) shows Config; off hides it; on again, Config opens the box's settings page
        val config = hub.findViewById<View>(R.id.sectionConfig)
        assertEquals(View.VISIBLE, config.visibility)
        // The offline toggle is the only CheckBox on the hub.
        val offline = buttons(hub.window.decorView).filterIsInstance<android.widget.CheckBox>().single()
        offline.performClick()
        // Clearing it turns offline configuration off in BoxSession and hides Config.
        assertFalse(BoxSession.offlineConfiguration)
        assertEquals(View.GONE, config.visibility)
        offline.performClick()
        assertTrue(BoxSession.offlineConfiguration)
        config.performClick()
        val detail = shadowOf(hub).nextStartedActivity
        assertEquals(BoxDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(4711, detail.getIntExtra("box", 0))
        // The settings page of box 4711 is asked for through the intent's box and page extras.
        assertEquals(BoxDetailActivity.PAGE_SETTINGS, detail.getIntExtra("page", -1))

        // disconnect: the box closes the session, the phone drops it
        val api = BoxSession.api!!
        hub.findViewById<View>(R.id.btnDisconnect).performClick()
        waitFor("the session to close") { BoxSession.api == null }
        assertTrue(hub.isFinishing)
        // The old api's next call fails with status 401, so the box no longer accepts the session.
        assertEquals(401, runCatching { api.status() }.exceptionOrNull().let { it as BoxApi.ApiException }.code)
    }

    /** The screen the hub's section [id] opens. */
    private fun fromHub(id: Int): Activity {
        // Every call builds a new hub.
        val hub = Robolectric.buildActivity(BoxHubActivity::class.java).setup().get()
        hub.findViewById<View>(id).performClick()
        val intent = shadowOf(hub).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test fun theHubsStatusShowsTheBoxsStateAndFollowsIt() {
        val status = fromHub(R.id.sectionStatus)
        val tiles = status.findViewById<GridLayout>(R.id.tileGrid)
        waitFor("the status") { status.findViewById<TextView>(R.id.tvMode).text.toString() == "detection" }
        assertEquals("T-4711 · app 3.2.0", status.findViewById<TextView>(R.id.tvIdentity).text.toString())
        // Tiles in grid order: battery, temperature, a version, link, waiting count and triggers
        // today.
        assertEquals(listOf("84 %", "8.7 °C", "5.4.42", "Wi-Fi", "2 waiting", "0 today"),
            (0 until tiles.childCount).map { tiles.getChildAt(it).findViewById<TextView>(R.id.tileValue).text.toString() })
        // the battery runs low and detection is armed: a refresh shows it
        box.battery = 15
        box.armed = true
        status.findViewById<View>(R.id.btnRefresh).performClick()
        // After the refresh the tiles show the new battery level and the armed state.
        waitFor("the new state") { texts(tiles).containsAll(listOf("15 %", "armed")) }
    }

    @Test fun theHubsCommandsSendAndJournalWhatTheBoxAnswers() {
        val commands = fromHub(R.id.sectionCommands)
        val journal = commands.findViewById<LinearLayout>(R.id.journalContainer)
        // A preset command button, sent as is.
        buttons(commands.window.decorView).single { it.text == "send conf" }.performClick()
        waitFor("the journal") { journal.childCount == 1 }
        assertTrue(texts(journal).last().endsWith(" · SUCCESS"))
        // a command the box does not know is refused
        commands.findViewById<EditText>(R.id.inputCommand).setText("fly away")
        commands.findViewById<View>(R.id.btnSend).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == commands.getString(R.string.commands_unknown) }
        // A refused command is still added to the journal, as its second row.
        waitFor("the journal") { journal.childCount == 2 }
        // The box's journal holds both commands, the unknown one included.
        assertEquals(listOf("send conf", "fly away"), box.journal.map { it.getString("command") })
        assertTrue(texts(journal).last().endsWith(" · error: unknown_command"))
    }

    @Test fun sceneSaysWhenTheBoxLearnedNothingOfTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        // SceneActivity.of builds the intent for box 4711's wide camera.
        val screen = Robolectric.buildActivity(SceneActivity::class.java, SceneActivity.of(app, 4711, "wide")).setup()
        val scene = screen.get()
        assertEquals("T-4711 · wide-angle camera", scene.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        // nothing learned of this camera: the scene says so instead of drawing
        assertEquals(scene.getString(R.string.scene_nothing_learned), scene.findViewById<TextView>(R.id.tvEmpty).text.toString())
        // Runs the activity through its remaining lifecycle so it does not outlive the test.
        screen.pause().stop().destroy()
    }
}
