/*
 * Drives the box screens under Robolectric as their callers open them, with a Host that has signed
 * a user in to its backend. Each screen's open method is called on host, a plain activity; launch
 * then takes the intent host was asked to start and builds that activity. Tests wait by polling:
 * waitFor runs the main looper until a condition holds, and runClock moves the looper's clock
 * forward for waits measured in minutes. The results are read from the visible texts through
 * shown, and from the journals of the backend's SMS side or of the linked box.
 */
package com.elsavik.link.box.ui

import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.EditText
import com.elsavik.link.databinding.FragmentBoxSettingsBinding
import com.elsavik.link.databinding.ItemCronJobBinding
import com.elsavik.link.databinding.ItemKvBinding
import org.json.JSONArray
import org.json.JSONObject
import android.hardware.biometrics.BiometricManager
import com.elsavik.link.box.LogLine
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import android.view.inputmethod.EditorInfo
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.boxlink.ui.BoxConnectActivity
import com.elsavik.link.boxlink.ui.FramingActivity
import com.elsavik.link.config.CapturePresets
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elsavik.link.R
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.box.BoxFirmware
import com.elsavik.link.box.BoxSheetModel
import com.elsavik.link.config.CaptureBuilder
import com.elsavik.link.config.ui.BoxControlActivity
import com.elsavik.link.config.ui.CaptureSettingsSheet
import com.elsavik.link.databinding.FragmentBoxHealthBinding
import com.elsavik.link.databinding.ItemChartBinding
import com.elsavik.link.fleet.FleetStore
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.elsavik.link.Host

/** The box screens, opened as their callers open them, against the backend stand-in with a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class BoxScreensTest {

    /**
     * The Host, holding the backend and, after linkBox, the box; host is the caller activity
     * instead.
     */
    private lateinit var server: Host
    /**
     * Only used as the caller: every screen is opened from it, and launch reads its next started
     * intent.
     */
    private lateinit var host: Activity

    @Before fun setUp() {
        // Every test starts signed in.
        server = Host().apply { signIn() }
        // identities a test learnt (a box's new firmware) stay with the fleet otherwise
        FleetStore.clear()
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After fun tearDown() = server.close()

    @Test fun detailHubAndPagesShowTheBoxsReports() {
        BoxDetailActivity.open(host, 4711)
        val detail = launch(BoxDetailActivity::class.java)
        // The hub is ready once the reports have loaded and the box itself is known.
        waitFor("the reports") { detail.model.state.value.loadedAt > 0 && detail.model.state.value.box != null }
        // the hub, with the box's number, project and site from the backend
        assertEquals("T-4711 · PJ-12", detail.binding.tvTitle.text.toString())
        assertTrue(detail.binding.tvSubtitle.text.startsWith("Site: Col du Lautaret"))

        // Tapping a hub section replaces the hub with that page in tabHost.
        tap(detail.binding.hub, detail.getString(R.string.box_window_health))
        waitFor("the health page") { shown(detail.binding.tabHost).contains("84%") }
        val health = shown(detail.binding.tabHost)
        assertTrue(health.contains(detail.getString(R.string.sheet_tile_battery)))
        // yesterday's captures from the daily report
        assertTrue(health.contains("5 / 5 captures"))

        // Back returns from the page to the hub, so the next section can be tapped.
        detail.onBackPressedDispatcher.onBackPressed()
        tap(detail.binding.hub, detail.getString(R.string.box_window_mission))
        waitFor("the settings page") { shown(detail.binding.tabHost).contains("Declared: timelapse") }
        assertTrue(shown(detail.binding.tabHost).any { it.startsWith("capture image") })

        detail.onBackPressedDispatcher.onBackPressed()
        tap(detail.binding.hub, detail.getString(R.string.box_window_command))
        waitFor("the command page") { shown(detail.binding.tabHost).contains(BoxFilesActivity.Family.LOG.label) }
        // the box is read from the backend when the fleet does not hold it
        waitFor("the box's site") { detail.findViewById<TextView>(R.id.tvBoxDetail).text.toString() == "Col du Lautaret" }
    }

    @Test fun configOpensTheSettingsPage() {
        BoxDetailActivity.open(host, 4711, BoxDetailActivity.PAGE_SETTINGS)
        val detail = launch(BoxDetailActivity::class.java)
        // PAGE_SETTINGS opens straight onto the page, so tabHost is showing without a tap on the
        // hub.
        assertEquals(View.VISIBLE, detail.binding.tabHost.visibility)
        waitFor("the settings page") { shown(detail.binding.tabHost).contains("Declared: timelapse") }
    }

    @Test fun filesLogsPhotosAndPlannerOpen() {
        BoxFilesActivity.open(host, 4711, BoxFilesActivity.Family.STATS)
        val files = launch(BoxFilesActivity::class.java)
        waitFor("the .stats listing") { shown(files.window.decorView).containsAll(listOf("20261215133045.stats", "20261215030012.stats")) }

        // without a direct link the box's own photos cannot be read
        BoxPhotosActivity.open(host, 4711)
        val photos = launch(BoxPhotosActivity::class.java)
        assertTrue(shown(photos.window.decorView).contains(photos.getString(R.string.control_box_photos_needs_direct)))

        // The planner is given its lines directly, rather than reading them from a box.
        host.startActivity(CronStudioActivity.intent(host, 0, listOf("0 8,12 * * * capture image send", "0 22 * * 1-5 motion on")))
        val planner = launch(CronStudioActivity::class.java)
        val plan = shown(planner.window.decorView)
        assertTrue(plan.contains("1 per hour at :00"))
        // The window starts with the "motion on" line at 22:00 on weekdays. No "motion off" line
        // is given, and its end shows as "?".
        assertTrue(plan.any { it.startsWith("W1: 22:00 → ?, Mon, Tue, Wed, Thu, Fri") })
    }

    @Test fun controlAndCaptureSettingsShow() {
        BoxControlActivity.open(host, 4711)
        val control = launch(BoxControlActivity::class.java)
        waitFor("the box") { shown(control.window.decorView).contains("Col du Lautaret · fw 5.4.42") }
        assertTrue(shown(control.window.decorView).contains(control.getString(R.string.control_hint_sms)))

        // The sheet is built from a burst with 3 images at 2 s and an empty callback; the looper
        // is run so that its show takes effect.
        CaptureSettingsSheet(control, CaptureBuilder("burst", count = 3, interval = "2s")) {}.show()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(sheet.isShowing)
        // The sheet assembles the command from the builder's values, with send at the end.
        assertTrue(shown(sheet.window!!.decorView).contains("Command: capture burst count 3 interval 2s send"))
    }

    @Test fun healthTabOfAHealthyAndOfAFailingBox() {
        val healthy = health(4711)
        assertEquals("Production", healthy.tvMode.text.toString())
        assertEquals("The box works normally.", healthy.tvModeHint.text.toString())
        assertTrue(shown(healthy.tilesContainer).containsAll(listOf("Battery", "84%", "13.41 V")))
        healthy.btnDetails.performClick()
        assertEquals(View.VISIBLE, healthy.technicalDetails.visibility)
        // photos per hour of the last daily: taken (columns) against planned (line)
        val (taken, planned) = points(healthy.chartsContainer, "Photos per hour")
        assertEquals(listOf(8.0 to 1.0, 12.0 to 1.0, 16.0 to 1.0), taken.filter { it.second > 0 })
        assertEquals(taken.filter { it.second > 0 }, planned.filter { it.second > 0 })

        // Box 4712 is the one the backend reports as failing: its service is interrupted, its
        // storage is full and its battery is low.
        val failing = health(4712)
        assertTrue(failing.tvService.text.endsWith("Service interrupted"))
        assertTrue(failing.tvServiceReasons.text.contains("• storage full"))
        assertTrue(shown(failing.tilesContainer).containsAll(listOf("~9%", "11.88 V · ~2 days left", "58 in the daily report")))
        // Only the first series of the signal chart is taken, and its first two points are checked
        // as (hour, value) pairs.
        val (signal) = points(failing.chartsContainer, "Signal (%)")
        assertEquals(listOf(9.0 to 11.0, 13.0 to 8.0), signal.take(2))
    }

    @Test fun refreshOverSmsArrivesThenWaitsTheThrottle() {
        val page = health(4711)
        val detail = page.root.context as BoxDetailActivity
        page.btnRefresh.performClick()
        Host.waitFor("the wait") { detail.model.state.value.refresh is BoxSheetModel.Refresh.Waiting }
        // The refresh sends both requests by SMS and shows a spinner while it waits.
        assertTrue(detail.binding.tvRefresh.text.contains("“send stat” + “send daily” sent by SMS, waiting for the report"))
        assertEquals(View.VISIBLE, detail.binding.refreshSpinner.visibility)
        Host.waitFor("the report") { detail.model.state.value.refresh is BoxSheetModel.Refresh.Arrived }
        // the box answered both; the report sent first is the one shown at once, the daily follows the reload
        assertTrue(detail.binding.tvRefresh.text.startsWith("New instant report in "))
        // The backend's SMS journal for the box holds both commands, in the order they were sent.
        assertEquals(listOf("send stat", "send daily"), server.backend.sms.box(4711).journal.map { it.getString("command") })
        Host.waitFor("the reload") { !detail.model.state.value.loading && page.tvFreshDaily.text.contains("just now") }
        assertTrue(page.tvNowStamp.text.endsWith("(just now)"))

        detail.binding.btnRefreshDismiss.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, detail.binding.refreshBanner.visibility)
        // A second tap within the throttle only says when the last request was made. The journal
        // still holds 2 entries, so nothing new was sent.
        page.btnRefresh.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.binding.tvRefresh.text.startsWith("Asked "))
        assertEquals(2, server.backend.sms.box(4711).journal.size)
    }

    /**
     * The box out of reach. StatsRepository is instrumented so that the clock its wait reads is
     * the looper's, which the test runs through the four minutes.
     */
    @Test @Config(instrumentedPackages = ["com.elsavik.link.stats.StatsRepository"])
    fun refreshOverSmsTimesOut() {
        // With answerAfter null the box never answers, so only the timeout can end the wait.
        server.backend.sms.answerAfter = null
        val page = health(4711)
        val detail = page.root.context as BoxDetailActivity
        page.btnRefresh.performClick()
        Host.waitFor("the wait") { detail.model.state.value.refresh is BoxSheetModel.Refresh.Waiting }
        // The looper's clock moves 8 s per round, so the four minutes take 30 rounds, inside
        // runClock's 30 s of real time.
        runClock("the timeout", Duration.ofSeconds(8)) { detail.model.state.value.refresh is BoxSheetModel.Refresh.Timeout }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.binding.tvRefresh.text.contains("; the box may answer later"))
        assertEquals(View.VISIBLE, detail.binding.btnRefreshDismiss.visibility)
    }

    @Test fun firmwareOfferIsTakenAndFollowedAfterReopening() {
        // The firmware offers are loaded before the page opens, so the subtitle can show that an
        // update is available.
        runBlocking { BoxFirmware.refresh(force = true) }
        var detail = health(4711).root.context as BoxDetailActivity
        assertTrue(detail.binding.tvSubtitle.text.endsWith("core 5.4.31 · PW-BE 2.7.1"))
        assertTrue(detail.binding.tvSubtitle.performClick())
        shadowOf(Looper.getMainLooper()).idle()
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shown(offer.window!!.decorView).any { it.startsWith("CORE5 5.4.31 → 5.4.42") })
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // pending is non-null once the update command has gone out for box 4711.
        Host.waitFor("the update sent") { BoxFirmware.pending(detail, 4711) != null }
        assertEquals("Sending the update CORE5 5.4.31→5.4.42…", detail.binding.tvRefresh.text.toString())

        // closed while the box installs, the screen takes the update up again when reopened
        detail.finish()
        shadowOf(Looper.getMainLooper()).idle()
        detail = health(4711).root.context as BoxDetailActivity
        // The reopened screen picks up the pending update and follows it until the box reports the
        // new version.
        runClock("the new version", Duration.ofSeconds(5)) { detail.model.firmware.value is BoxSheetModel.FirmwareUpdate.Done }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.binding.tvRefresh.text.startsWith("CORE5 now runs 5.4.42"))
        Host.waitFor("the reload") { detail.binding.tvSubtitle.text.endsWith("core 5.4.42 · PW-BE 2.7.1") }
        // Exactly one update command was sent, so reopening the screen did not send it again.
        assertEquals(listOf("update core force 5.4.42"), server.backend.sms.box(4711).journal.map { it.getString("command") })
    }

    @Test fun controlSendsADirectCommandAndKeepsTheJournal() {
        // A command is sent over the link before the screen opens, so the box's own journal
        // already holds an entry.
        server.linkBox().sendCommand("log stat")
        BoxControlActivity.open(host)
        val control = launch(BoxControlActivity::class.java)
        val box = control.findViewById<TextView>(R.id.inputBox)
        box.text = "T-4711"
        // The box is chosen by typing its number and pressing Done, since the screen was opened
        // without an id.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("the box") { shown(control.window.decorView).contains("Col du Lautaret · fw 5.4.42") }
        // the box's own journal, read over the direct link
        val journal = control.findViewById<TextView>(R.id.tvJournal)
        waitFor("the box's journal") { journal.text.toString() == "log stat → SUCCESS" }

        control.findViewById<View>(R.id.btnChannelDirect).performClick()
        assertEquals(control.getString(R.string.control_hint_direct, "T-4711"), control.findViewById<TextView>(R.id.tvChannelHint).text.toString())
        // a typed start, completed by a suggestion
        control.findViewById<TextView>(R.id.inputCommand).text = "send co"
        val suggestions = control.findViewById<ViewGroup>(R.id.suggestions)
        waitFor("the suggestions") { shown(suggestions).contains("send conf") }
        (0 until suggestions.childCount).map { suggestions.getChildAt(it) }.first { "send conf" in shown(it) }.performClick()
        assertEquals("send conf", control.findViewById<TextView>(R.id.inputCommand).text.toString())
        control.findViewById<View>(R.id.btnSend).performClick()
        // The journal shows its newest entry on the first line.
        waitFor("the answer") { journal.text.lines().first().endsWith("  send conf → ok") }
        assertEquals("send conf", server.box.journal.last().getString("command"))

        // a disruptive command waits for the confirmation
        control.findViewById<TextView>(R.id.inputCommand).text = "reboot"
        control.findViewById<View>(R.id.btnSend).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Until the dialog is confirmed, the box's journal holds only "log stat" and "send conf".
        assertEquals(2, server.box.journal.size)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the reboot") { server.box.journal.last().getString("command") == "reboot" }
    }

    @Test fun aCapturePresetSendsItsCommand() {
        server.linkBox()
        // The preset is saved on host, and the burst button of the control screen uses it.
        CapturePresets.save(host, CaptureBuilder("burst", count = 3, interval = "2s", spread = "front", before = 1))
        BoxControlActivity.open(host, 4711)
        val control = launch(BoxControlActivity::class.java)
        control.findViewById<View>(R.id.btnChannelDirect).performClick()
        control.findViewById<View>(R.id.btnBurstCapture).performClick()
        assertEquals("capture burst count 3 interval 2s spread front before 1 send", control.findViewById<TextView>(R.id.tvCaptureCommand).text.toString())
        waitFor("the capture") { server.box.journal.lastOrNull()?.getString("command") == "capture burst count 3 interval 2s spread front before 1 send" }
    }

    @Test fun controlOpensTheLinkScreensAndDisconnects() {
        server.linkBox()
        BoxControlActivity.open(host, 4711)
        val control = launch(BoxControlActivity::class.java)
        val opened = shadowOf(control)
        control.findViewById<View>(R.id.rowLiveView).performClick()
        assertEquals(FramingActivity::class.java.name, opened.nextStartedActivity.component!!.className)
        control.findViewById<View>(R.id.rowConfig).performClick()
        assertEquals(BoxDetailActivity::class.java.name, opened.nextStartedActivity.component!!.className)
        control.findViewById<View>(R.id.rowLogs).performClick()
        // The logs screen is built from the intent the Logs row started.
        val logs = Robolectric.buildActivity(BoxLogsActivity::class.java, opened.nextStartedActivity).setup().get()
        // the log is read off the box, which logged the session the link opened
        waitFor("the box's log") { shown(logs.window.decorView).any { it.endsWith(".log, read off the box") } }

        control.findViewById<View>(R.id.btnDisconnect).performClick()
        // Disconnecting clears BoxSession.api and swaps the Disconnect button for Connect.
        waitFor("the link to close") { BoxSession.api == null }
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.btnConnect).visibility)
        assertEquals(View.GONE, control.findViewById<View>(R.id.btnDisconnect).visibility)
        // connect: Bluetooth or the badge, both on the connect screen
        control.findViewById<View>(R.id.btnConnect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val ways = ShadowDialog.getLatestDialog() as AlertDialog
        // The first way in the list opens the connect screen.
        shadowOf(ways.listView).performItemClick(0)
        assertEquals(BoxConnectActivity::class.java.name, opened.nextStartedActivity.component!!.className)
    }

    @Test fun commandTabSendsBySmsThenByTheLinkAndJournalsIt() {
        BoxDetailActivity.open(host, 4711, BoxDetailActivity.PAGE_COMMAND)
        // The controller is kept so that the test can pause and resume the activity later.
        val controller = Robolectric.buildActivity(BoxDetailActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val detail = controller.get()
        val input = detail.findViewById<TextView>(R.id.inputCommand)
        val recent = detail.findViewById<ViewGroup>(R.id.recentCommands)
        assertEquals(detail.getString(R.string.control_box_photos_needs_direct), detail.findViewById<TextView>(R.id.tvPhotosSub).text.toString())
        // without the link: by SMS through the backend
        input.text = "log stat"
        detail.findViewById<View>(R.id.btnSend).performClick()
        waitFor("the SMS") { shown(recent).contains("log stat") }
        // Without a link the command is queued by SMS through the backend and shown as number 1.
        assertTrue(shown(recent).contains("queued (SMS 1) · just now · this phone"))
        // replayed from the journal
        recent.getChildAt(0).findViewById<View>(R.id.btnReplay).performClick()
        waitFor("the replay") { shown(recent).contains("queued (SMS 2) · just now · this phone") }
        // Both the command and its replay reached the backend as SMS content.
        assertEquals(listOf("log stat", "log stat"), server.backend.sms.sent.map { it.getString("smsContent") })

        // a disruptive command refused at the confirmation is not sent
        input.text = "reboot"
        detail.findViewById<View>(R.id.btnSend).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The refused reboot added no SMS.
        assertEquals(2, server.backend.sms.sent.size)
        assertTrue("reboot" !in shown(recent))

        // linked to this box, back on the tab: its own journal joins, and commands go straight to it
        val boxCommands = listOf("send stat", "send daily", "send log", "send task", "send pending", "refresh conf", "refresh task", "reset logs")
        // Eight commands on the box, added to the phone's three, give more entries than the eight
        // the list shows.
        server.linkBox().apply { boxCommands.forEach { sendCommand(it) } }
        // Pausing and resuming makes the tab read the link again.
        controller.pause().resume()
        assertEquals(detail.getString(R.string.control_hint_direct, "T-4711"), detail.findViewById<TextView>(R.id.tvChannelHint).text.toString())
        assertEquals(detail.getString(R.string.control_box_photos_sub), detail.findViewById<TextView>(R.id.tvPhotosSub).text.toString())
        waitFor("the box's journal") { shown(recent).contains("reset logs") }
        input.text = "send conf"
        detail.findViewById<View>(R.id.btnSend).performClick()
        waitFor("the box's answer") { shown(recent).contains("ok · just now · this phone") }
        assertEquals("send conf", server.box.journal.last().getString("command"))
        // "send conf" went over the link: the SMS count is still 2.
        assertEquals(2, server.backend.sms.sent.size)
        // the eight newest, the phone's first
        assertEquals(8, recent.childCount)
        assertEquals("send conf", shown(recent.getChildAt(0)).first())
    }

    @Test fun aFileFamilyIsListedPagedAndAFileShown() {
        // more logs than a page holds
        repeat(20) { server.backend.addLog(4711, "2026121609%02d00.log".format(it), "") }
        BoxFilesActivity.open(host, 4711, BoxFilesActivity.Family.LOG)
        val files = launch(BoxFilesActivity::class.java)
        waitFor("the first page") { shown(files.window.decorView).contains("20261216091900.log") }
        assertTrue("20261215141622.log" !in shown(files.window.decorView))
        press(files.window.decorView, "More")
        waitFor("the next page") { shown(files.window.decorView).containsAll(listOf("20261215141622.log", "20261214120031.log")) }
        // The More button is gone once the last page is shown, and only .log files were listed.
        assertTrue("More" !in shown(files.window.decorView))
        assertTrue(shown(files.window.decorView).none { it.endsWith(".stats") || it.endsWith(".tasks") })

        press(files.window.decorView, "20261215141622.log")
        waitFor("the log") { shown(files.window.decorView).any { "upload timed out after 30 s" in it } }
    }

    @Test fun aFreshFileIsAskedOfTheBoxBySmsThenOverTheLink() {
        // The SMS side's crontab gets one more line, so the file the box sends back shows one more
        // task.
        val reachedBySms = server.backend.sms.box(4711).apply { crontab += "0 20 * * * send log" }
        BoxFilesActivity.open(host, 4711, BoxFilesActivity.Family.TASKS)
        val files = launch(BoxFilesActivity::class.java)
        waitFor("the listing") { shown(files.window.decorView).contains("20261215040102.tasks") }
        press(files.window.decorView, "Ask the box for a new one")
        // the box answers the SMS with its crontab, which the listing then holds
        Host.waitFor("the new file") { shown(files.window.decorView).any { it.startsWith("▸ ${reachedBySms.crontab.size} scheduled task(s)") } }
        assertEquals("send task", server.backend.sms.sent.single().getString("smsContent"))

        server.linkBox()
        server.box.crontab += "0 21 * * * send stat"
        press(files.window.decorView, "Ask the box for a new one")
        waitFor("the file read off the box") { shown(files.window.decorView).any { it.startsWith("▸ ${server.box.crontab.size} scheduled task(s)") } }
        // With a link, the new file is read off the box: the SMS count stays at 1.
        assertEquals(1, server.backend.sms.sent.size)
    }

    @Test fun logsAreFilteredByLevelAndSource() {
        BoxLogsActivity.open(host, 4711)
        val logs = launch(BoxLogsActivity::class.java)
        waitFor("the newest log") { shown(logs.window.decorView).contains("20261215141622.log") }
        // The console is the one visible text that contains a line break; it is trimmed and split
        // into lines.
        val console = { shown(logs.window.decorView).single { '\n' in it }.trimEnd().lines() }
        assertEquals(9, console().size)
        press(logs.window.decorView, "warn")
        // The warn filter leaves records from Uploader and ConfManager. Picking Uploader as well
        // leaves only its WARN records.
        assertEquals(listOf("Uploader", "ConfManager"), console().map { LogLine.parse(it)!!.component })
        press(logs.window.decorView, "Uploader")
        assertEquals(listOf(LogLine.Level.WARN), console().map { LogLine.parse(it)!!.level })
    }

    @Test fun aPhotoFolderIsDeletedOnTheBoxOnceTheFingerprintConfirmsIt() {
        server.linkBox()
        BoxPhotosActivity.open(host, 4711)
        val photos = launch(BoxPhotosActivity::class.java)
        val newest = server.box.photos.folders.getValue("pending").last().name
        waitFor("the box's photos") { shown(photos.window.decorView).any { it.startsWith("$newest · ") } }
        assertTrue(shown(photos.window.decorView).any { it.startsWith("2 photo(s) · ") })

        // a phone that cannot ask for a fingerprint refuses it
        val fingerprint = Shadow.extract<ShadowBiometricManager>(photos.getSystemService(BiometricManager::class.java))
        fingerprint.setCanAuthenticate(false)
        press(photos.window.decorView, "Delete")
        assertEquals("This phone cannot ask for a fingerprint right now.", ShadowToast.getTextOfLatestToast())
        // The refused delete removed nothing from the pending folder.
        assertEquals(2, server.box.photos.folders.getValue("pending").size)

        fingerprint.setCanAuthenticate(true)
        press(photos.window.decorView, "Delete")
        shadowOf(Looper.getMainLooper()).idle()
        // Succeeds the prompt that the Delete press opened.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the deletion") { shown(photos.window.decorView).any { it.startsWith("0 photo(s) · ") } }
        assertTrue(server.box.photos.folders.getValue("pending").isEmpty())
        assertEquals("2 deleted, 0 failed, 0 left", ShadowToast.getTextOfLatestToast())
    }

    /** Taps the view showing [text] under [root]. */
    private fun press(root: View, text: String) {
        // Collects every view whose text contains the string, then keeps the first one whose text
        // matches exactly.
        val views = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        var view = views.first { (it as TextView).text.toString() == text }
        // The tap goes to the nearest clickable ancestor, as a row holds its own texts.
        while (!view.isClickable) view = view.parent as View
        assertTrue(view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun armBySmsIsConfirmedByTheNextConf() {
        // the box was turned to a hybrid mission, as its last report shows
        val box = server.backend.sms.box(4711).apply { config["mission"] = "hybrid" }
        // The upload count is noted before the send stat SMS, so the wait below ends only once a
        // new report has arrived.
        val uploaded = server.backend.uploads(4711).size
        // The send stat is routed through the SMS side directly, so the box reports its hybrid
        // mission before the page opens.
        server.backend.sms.route("POST", "/api/secure/sms", JSONObject().put("smsContent", "send stat").put("targets", JSONArray().put(4711)))
        Host.waitFor("the report") { server.backend.uploads(4711).size > uploaded }
        val page = settings(4711)
        page.btnArm.performClick()
        Host.waitFor("the .conf") { page.tvJournal.text.lines().first().endsWith("motion on: the box's .conf confirms it") }
        assertTrue(box.armed)
        // After the arm, the page sent "motion on", then "send conf" to read back the .conf that
        // confirms it.
        assertEquals(listOf("send stat", "motion on", "send conf"), sms(4711))
    }

    @Test fun aConfigKeyTheBoxRefusesIsShownWithItsReason() {
        val page = settings(4711)
        row(page.configContainer, "nIdDevice").performClick()
        val edit = dialog()
        // The edit dialog holds a single EditText; the second dialog confirms the change.
        views<EditText>(edit.window!!.decorView).single().setText("4712")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor("the refusal") { page.tvJournal.text.endsWith("set conf nIdDevice ✗ Settings refused by the box: set conf nIdDevice: unknown key") }
        // The refusal comes from the .conf that answers the "send conf" the page sent after the
        // change.
        assertEquals(listOf("set conf nIdDevice = 4712", "send conf"), sms(4711))
    }

    @Test fun aWindowAddedIsAppliedOverTheDirectLink() {
        server.linkBox()
        val page = settings(4711)
        // The source label changes once the schedule has been read from the box over the link.
        Host.waitFor("the box's schedule") { page.tvWindowsSource.text == page.root.context.getString(R.string.settings_cron_source_local) }
        page.btnWindowAdd.performClick()
        val add = dialog()
        // The dialog's two EditTexts, in view order: start first, then end.
        val (start, end) = views<EditText>(add.window!!.decorView)
        start.setText("09:00"); end.setText("17:00")
        // Saturday and Sunday, not the week
        views<CheckBox>(add.window!!.decorView).forEach { it.isChecked = it.text.startsWith("S") }
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        page.btnWindowsApply.performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor("the schedule applied") { page.tvCronResult.text == "1 command(s) sent over the direct link" }
        // The weekend window becomes a "motion on" line and a "motion off" line on days 0,6, at 9
        // and at 17. They are added after the box's existing lines.
        assertEquals(listOf("0 12 * * * capture image send", "0 8 * * 1-5 motion on", "0 18 * * 1-5 motion off",
            "0 9 * * 0,6 motion on", "0 17 * * 0,6 motion off"), server.box.crontab)
        Host.waitFor("the box read again") { !page.tvWindowsDraft.isShown && page.tvWindows.text.contains("Sat") }
    }

    @Test fun aCronLineDisabledIsAppliedBySms() {
        val page = settings(4711)
        // The first cron line on the page, which the switch then disables.
        val line = ItemCronJobBinding.bind(page.cronContainer.getChildAt(0))
        assertEquals("capture image camera main size XL send", line.tvCommand.text.toString())
        line.swEnabled.performClick()
        page.btnCronApply.performClick()
        val confirm = dialog()
        // The confirmation shows the command to send and the channel it goes by.
        assertTrue(shown(confirm.window!!.decorView).any { it.contains("  set tasks 0\n\nBy SMS") })
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor("the .conf") { page.tvCronResult.text == "1 command(s) sent by SMS" }
        // the box keeps its own daily report
        assertEquals(listOf("0 4 * * * send daily"), server.backend.sms.box(4711).crontab)
    }

    @Test fun theZoneMaskIsAppliedOverTheDirectLink() {
        server.linkBox()
        val page = settings(4711)
        // All 12 squares are watched at first.
        Host.waitFor("the box's mask") { page.tvZones.text.startsWith("12 of 12") }
        // the first square off
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A press and release at (1, 1) toggles the first square. All 12 watched gives mask
            // 4095, and 4095 without its lowest bit is 4094.
            page.zoneMask.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        assertEquals("Apply mask 4094", page.btnZonesApply.text.toString())
        page.btnZonesApply.performClick()
        Host.waitFor("the box read again") { page.tvZones.text == "11 of 12 squares watched (mask 4094)" }
        assertEquals("4094", server.box.config["motion_zone_mask"])
        // Once the box has the mask, the page reads it again and hides the apply button.
        assertEquals(View.GONE, page.btnZonesApply.visibility)
    }

    @Test fun captureDefaultsAreSavedThenReset() {
        val page = settings(4711)
        row(page.defaultsContainer, "Burst").performClick()
        val sheet = dialog()
        sheet.findViewById<EditText>(R.id.inputCount)!!.setText("4")
        sheet.findViewById<EditText>(R.id.spInterval)!!.setText("5s")
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The detail shows the command and says it is kept for this box.
        assertEquals("capture burst count 4 interval 5s send\nKept for this box", ItemKvBinding.bind(row(page.defaultsContainer, "Burst")).tvDetail.text.toString())

        // A long press, once confirmed, drops the box's own defaults back to the phone's.
        assertTrue(row(page.defaultsContainer, "Burst").performLongClick())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("capture burst send\nThis phone's defaults", ItemKvBinding.bind(row(page.defaultsContainer, "Burst")).tvDetail.text.toString())
    }

    /** Opens box [id] on its Settings page and waits for its reports; gives the page. */
    private fun settings(id: Int): FragmentBoxSettingsBinding {
        BoxDetailActivity.open(host, id, BoxDetailActivity.PAGE_SETTINGS)
        val detail = launch(BoxDetailActivity::class.java)
        // The page is ready only once the reports are loaded, no reload is running, and the box is
        // known.
        Host.waitFor("the reports of T-$id") { detail.model.state.value.let { it.loadedAt > 0 && !it.loading && it.box != null } }
        shadowOf(Looper.getMainLooper()).idle()
        // The Settings page is the fragment tagged "page1".
        return FragmentBoxSettingsBinding.bind(detail.supportFragmentManager.findFragmentByTag("page1")!!.requireView())
    }

    /** The dialog shown last, once shown. */
    private fun dialog(): AlertDialog {
        // Runs the looper first, so that a dialog whose show was posted is on screen.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The commands box [id] received by SMS, without the token of a `send conf`. */
    private fun sms(id: Int) = server.backend.sms.box(id).journal.map { it.getString("command").replace(Regex("^send conf .*"), "send conf") }

    /** The row of [rows] whose key is [key]. */
    private fun row(rows: ViewGroup, key: String): View =
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { ItemKvBinding.bind(it).tvKey.text == key }

    /** The views of type [T] under [view]. */
    private inline fun <reified T : View> views(view: View): List<T> = all(view).filterIsInstance<T>()

    /** [view] and the views under it. */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** Opens box [id] on its Health page and waits for its reports; gives the page. */
    private fun health(id: Int): FragmentBoxHealthBinding {
        // Health is the fragment tagged "page0", and it also waits for the day's photo count.
        BoxDetailActivity.open(host, id, BoxDetailActivity.PAGE_HEALTH)
        val detail = launch(BoxDetailActivity::class.java)
        Host.waitFor("the reports of T-$id") {
            detail.model.state.value.let { it.loadedAt > 0 && !it.loading && it.box != null && it.photosToday != null }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return FragmentBoxHealthBinding.bind(detail.supportFragmentManager.findFragmentByTag("page0")!!.requireView())
    }

    /** Runs the main looper's clock forward [step] at a time until [done] holds, for at most 30 s. */
    private fun runClock(what: String, step: Duration, done: () -> Boolean) {
        // The 30 s limit is in real time, not looper time.
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            // idleFor moves the main looper's clock forward by step and runs what falls due; the
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        }
    }

    /** The points of each series of the chart titled [title] in [charts]. */
    @Suppress("UNCHECKED_CAST")
    private fun points(charts: ViewGroup, title: String): List<List<Pair<Double, Double>>> {
        val chart = (0 until charts.childCount).map { ItemChartBinding.bind(charts.getChildAt(it)) }
            .first { it.tvChartTitle.text == title }.chart
        // The chart keeps its series in a private field, which is read by reflection.
        val series = SeriesChartView::class.java.getDeclaredField("series").apply { isAccessible = true }.get(chart)
        return (series as List<SeriesChartView.Series>).map { it.points }
    }

    /** Starts the activity the host was last asked to start. */
    private fun <T : Activity> launch(type: Class<T>): T {
        // Fails when the started activity is not of the expected type, and otherwise builds it
        // from that intent.
        val intent: Intent = shadowOf(host).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps the hub section titled [title]. */
    private fun tap(hub: ViewGroup, title: String) {
        // The first hub section whose visible texts include the title; performClick must report
        // that it was handled.
        val section = (0 until hub.childCount).map { hub.getChildAt(it) }.first { title in shown(it) }
        assertTrue(section.performClick())
    }

    /** The texts of the visible views under [view]. */
    private fun shown(view: View): List<String> = when {
        // A view that is not visible hides its whole subtree. Texts come depth-first, in child
        // order.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            // The looper runs before each check, so results posted to the main thread become
            // visible; the wait gives up after 20 s.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
