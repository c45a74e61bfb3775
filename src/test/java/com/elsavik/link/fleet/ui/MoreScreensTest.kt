/*
 * Robolectric tests that drive HomeActivity opened on its More tab, and the badge, update,
 * timetable and log screens it leads to, with a user signed in to a fresh Host each time. Every
 * screen is built through home() or open(), which record its controller in opened so tearDown can
 * end it before the host closes. Tests act through small view-tree helpers: answer taps a dialog
 * button, tap clicks a visible view by its text, edit finds the first text field, and shown
 * collects visible texts. answer and tap idle the main looper afterwards, so work the click posted
 * has run before the next assertion.
 */
package com.elsavik.link.fleet.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.elsavik.link.Host
import com.elsavik.link.R
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.backend.BiometricUnlock
import com.elsavik.link.backend.LoginActivity
import com.elsavik.link.badge.BadgeActivity
import com.elsavik.link.badge.BadgeHceService
import com.elsavik.link.badge.CredentialStore
import com.elsavik.link.box.ui.CronStudioActivity
import com.elsavik.link.config.CronLibrary
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.KnownBoxes
import com.elsavik.link.update.AppUpdater
import com.elsavik.link.update.UpdateRules
import com.elsavik.link.util.AppLog
import java.io.File
import java.time.Duration
import java.time.Instant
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter

/** The More tab and the screens it opens, hosted as HomeActivity hosts them, with a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {

    /**
     * A getter, so each use asks Robolectric for the application of the test now running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt by setUp before every test; no test shares a Host with another.
     */
    private lateinit var host: Host

    @Before fun setUp() {
        // Signing in before any screen is built gives each test a user; tests that need a
        // different session close or replace this one themselves.
        host = Host().apply { signIn() }
    }

    /** The screens a test opened, ended after it: a home screen left resumed would follow the updater in later tests. */
    private val opened = mutableListOf<ActivityController<*>>()

    @After fun tearDown() {
        for (screen in opened) {
            // A test may leave a screen only started, as
            // anExpiredSessionSendsEveryScreenBackToSignIn does, so pause is called only on a
            // resumed screen to keep the lifecycle steps in order.
            if ((screen.get() as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) screen.pause()
            screen.stop().destroy()
        }
        // The host closes last, after every screen that might still reach it is destroyed.
        host.close()
    }

    @Test fun signOutClearsTheSessionAndTheFingerprintUnlock() {
        // A session sealed for fingerprint unlock before the tab opens, so that sign-out can be
        // seen to remove it; the !! fails the test if no cipher is given.
        BiometricUnlock.seal(ctx, BiometricUnlock.sealCipher()!!, "a-refresh-token", "ines")
        val home = home()
        // the tab asked for is added once
        assertEquals(1, home.supportFragmentManager.fragments.count { it is MoreFragment })
        // The fragment's views sit in the activity's window, so lookups start from its decor view.
        val more = home.window.decorView
        assertEquals("ines", more.text(R.id.tvAccountName))
        assertEquals("INSTALL · unlocks with fingerprint", more.text(R.id.tvAccountSub))

        more.findViewById<View>(R.id.btnSignOut).performClick()
        assertTrue(shown(dialog()).contains("You will need your password to sign in again, and fingerprint unlock is turned off."))
        answer(AlertDialog.BUTTON_POSITIVE)
        assertFalse(BackendSession.isLoggedIn())
        assertFalse(BiometricUnlock.hasSealedSession(ctx))
        // nextStartedActivity removes the intent from the shadow's queue, so it can be read only
        // once.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.isFinishing)
    }

    @Test fun anExpiredSessionSendsEveryScreenBackToSignIn() {
        val screens = listOf(HomeActivity::class.java, BadgeActivity::class.java).map { Robolectric.buildActivity(it).setup() }
        opened += screens
        // a session whose JWT lives two seconds (exp is in whole seconds, so one to two are left),
        // without a refresh token to renew it
        host.backend.tokenSeconds = 2
        // The cast throws, failing the test, if the backend refuses these credentials.
        val granted = runBlocking { BackendAuth.authenticate("ines", "field-2024") } as BackendAuth.Outcome.Granted
        BackendSession.close()
        // Reopened with the granted token and expiry only, so the session has nothing to renew
        // itself with.
        BackendSession.open(granted.username, granted.group, granted.token, granted.expiresAt)
        // Stopping the screens lets the expiry pass while they are in the background.
        screens.forEach { it.pause().stop() }
        // Sleeps until 50 ms past the expiry: with 1 800 ms left it sleeps 1 850 ms; if the token
        // has already expired the negative wait is clamped to 0.
        Thread.sleep((granted.expiresAt - System.currentTimeMillis() + 50).coerceAtLeast(0))
        // Bringing the screens back is the point where they must notice the expired session.
        screens.forEach { it.restart().start() }
        for (screen in screens.map { it.get() }) {
            assertTrue(screen.isFinishing)
            assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
        assertFalse(BackendSession.isLoggedIn())
    }

    @Test fun aSessionTheBackendRejectsEnds() {
        KnownBoxes.setFlagged(ctx, 4711, true)
        // With the flag set and the store cleared, the Boxes tab must fetch from the backend using
        // the unknown token.
        FleetStore.clear()
        // Opened without an expiry, so only the backend's refusal can end this session.
        BackendSession.open("ines", "INSTALL", "a-token-the-backend-does-not-know")
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened += it }
        // the Boxes tab's refresh meets a 401
        Host.waitFor("the session to end") { BackendSession.token == null }
        // and the sign-in screen stays: no session takes it straight back home
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The screen would finish at once if a session were still open.
        assertFalse(login.isFinishing)
    }

    @Test fun aBadgeEnrolledByTheBoxsReaderThenForgotten() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // NFC hardware present but switched off, which is what brings up the warning.
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(false)
        val home = home()
        home.findViewById<View>(R.id.rowBadge).performClick()
        val screen = open(BadgeActivity::class.java, home).window.decorView
        assertTrue(screen.findViewById<View>(R.id.tvNfcWarning).isShown)
        assertEquals("No badge on this phone", screen.text(R.id.tvStatus))

        screen.findViewById<View>(R.id.btnEnroll).performClick()
        // One simulated second after enrolling starts, the countdown reads 119 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Hold the phone against the box… 119 s", screen.text(R.id.btnEnroll))
        // the box's reader selects the badge and writes it: an expiry, the badge id "B-0042", a blob
        val service = Robolectric.buildService(BadgeHceService::class.java).create().get()
        // A SELECT by name (class 00, INS A4, P1 04) carrying an 8-byte name; the status word 9000
        // means success.
        assertEquals("9000", sw(service.processCommandApdu(apdu(0x00, 0xA4, 0x04, 0x00, 8, 0xF0, 0x44, 0x56, 0x42, 0x41, 0x44, 0x47, 0x45), null)))
        val expiry = Instant.parse("2027-01-01T12:00:00Z").epochSecond
        // 19 bytes: the expiry as 8 big-endian bytes (index 0 shifted by 56 gives the top byte),
        // then the id length 6, the six character codes of B-0042, and a 4-byte blob.
        val data = (0 until 8).map { (expiry shr (56 - 8 * it)).toInt() and 0xFF } + 6 + "B-0042".map { it.code } + listOf(1, 2, 3, 4)
        // A proprietary command (class 80, INS 30) whose Lc is the data length, 19.
        assertEquals("9000", sw(service.processCommandApdu(apdu(0x80, 0x30, 0, 0, data.size, *data.toIntArray()), null)))
        // Idling lets the badge screen react to the credential the service stored.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Badge B-0042", screen.text(R.id.tvStatus))
        assertTrue(screen.text(R.id.tvDetail).startsWith("Valid until Jan 1, 2027 · enrolled "))
        assertEquals("Enroll a badge", screen.text(R.id.btnEnroll))

        screen.findViewById<View>(R.id.btnForget).performClick()
        // Forgetting asks first; the positive button confirms it.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("No badge on this phone", screen.text(R.id.tvStatus))
        assertFalse(screen.findViewById<View>(R.id.btnForget).isShown)
        assertNull(CredentialStore.info(ctx))
    }

    @Test fun anUpdateFoundDownloadedVerifiedAndHandedToTheInstaller() {
        val release = host.backend.appUpdates
        // Where the download is expected: the cache's updates folder, under the name UpdateRules
        // gives this version and code.
        val downloaded = File(ctx.cacheDir, "updates/" + UpdateRules.apkName(release.version, release.versionCode))
        val home = home()
        val more = home.window.decorView
        // a fresh check against this test's stand-in: the updater's state outlives a test in this JVM
        AppUpdater.check(home, "test")
        Host.waitFor("the release") { AppUpdater.state.value is AppUpdater.State.Available }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Version 2.0.0 available: tap to update", more.text(R.id.tvUpdateSub))

        // the first download arrives damaged: its sha256 is not the manifest's
        release.damaged = true
        more.findViewById<View>(R.id.rowUpdate).performClick()
        assertEquals("Update available", shown(dialog()).first())
        answer(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor("the refusal") { AppUpdater.state.value is AppUpdater.State.Failed }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Version 2.0.0 failed: the downloaded file is corrupt (checksum differs)", more.text(R.id.tvUpdateSub))

        // retried, it arrives whole, is verified and goes to the installer
        release.damaged = false
        // dialog() fetches the latest dialog, so this retries through the positive button of the
        // dialog showing after the failure.
        answer(AlertDialog.BUTTON_POSITIVE)
        // the installer asks the user to confirm the committed session: its screen opens
        Host.waitFor("the confirmation") { shadowOf(home).nextStartedActivity?.action == "android.content.pm.action.CONFIRM_INSTALL" }
        assertEquals("Installing 2.0.0…", more.text(R.id.tvUpdateSub))
        // single() also asserts that exactly one install session was committed.
        assertEquals("com.elsavik.link", ctx.packageManager.packageInstaller.allSessions.single().appPackageName)
        // The kept file has the full length of the release's APK.
        assertEquals(release.apk().size.toLong(), downloaded.length())

        // Android's confirmation is cancelled: the update is offered again
        host.answerInstall(accept = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Version 2.0.0 available: tap to update", more.text(R.id.tvUpdateSub))
    }

    @Test fun aTimetablePlannedAndSaved() {
        val home = home()
        assertEquals("No saved timetable", home.window.decorView.text(R.id.tvCronSub))
        home.findViewById<View>(R.id.rowCron).performClick()
        val screen = open(CronStudioActivity::class.java, home).window.decorView

        // photos at 8 and 12 every day and one more at 12 on weekdays, detection armed weeknights
        edit(screen).setText("0 8,12 * * * capture image send\n0 12 * * 1-5 capture image size XL send\n0 22 * * 1-5 motion on\n0 6 * * 2-6 motion off")
        tap(screen, "Use this text")
        // With the first line at :00, its 12:00 shot falls in the same minute as the second
        // line's.
        assertTrue(shown(screen).contains("L1 and L2 at 12:00: two different captures at once"))
        assertTrue(shown(screen).contains("W1: 22:00 → 06:00, Mon, Tue, Wed, Thu, Fri"))
        // the first line twice an hour, then a minute later: the clash is gone
        tap(screen, "more")
        // more doubles the first line's rate: minute 0 becomes 0 and 30.
        assertTrue(shown(screen).contains("2 per hour at :00, :30"))
        tap(screen, "+1 min")
        // +1 min shifts both minutes, to 1 and 31, off the second line's :00.
        assertTrue(shown(screen).contains("2 per hour at :01, :31"))
        assertFalse(shown(screen).contains("Same minute"))

        tap(screen, "Save these lines")
        edit(dialog()).setText("Weekdays")
        answer(AlertDialog.BUTTON_POSITIVE)
        val saved = CronLibrary.all(ctx).single()
        assertEquals("Weekdays", saved.name)
        // The saved line carries the edited minutes 1,31.
        assertEquals("1,31 8,12 * * * capture image send", saved.lines.first())
        // A new home screen reads the library again and counts the saved timetable.
        assertEquals("1 saved timetable", home().window.decorView.text(R.id.tvCronSub))
    }

    @Test fun theLogFileAndTheDetailedLog() {
        val more = home().window.decorView
        // Tapping the switch turns the detailed log on; the log dialog then reports it.
        more.findViewById<View>(R.id.swDetailedLog).performClick()
        assertTrue(AppLog.detailed)
        more.findViewById<View>(R.id.rowLogs).performClick()
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.startsWith(AppLog.filePath + "\n\n"))
        assertTrue(message.endsWith(" · detailed log (debug included)"))
    }

    /**
     * The extra opens HomeActivity straight on its More tab.
     */
    private fun home() = Robolectric.buildActivity(
        HomeActivity::class.java,
        Intent(ctx, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_TAB, R.id.nav_more),
    ).setup().also { opened += it }.get()

    /** Starts the screen [from] was last asked to start. */
    private fun <T : android.app.Activity> open(type: Class<T>, from: android.app.Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        // Checking the class first means the test fails here if some other screen was started.
        assertEquals(type.name, intent.component!!.className)
        // Built from the very intent that was sent, so the screen receives its extras.
        return Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps [which] button of the dialog on screen. */
    private fun answer(which: Int) {
        dialog().getButton(which).performClick()
        // Idling runs whatever the button's handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Values above 127 wrap into negative bytes: 0xF0 becomes -16.
     */
    private fun apdu(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

    /**
     * The status word is the reply's last two bytes; formatting a negative Byte with %02X prints
     * its unsigned form, so -112 prints as 90.
     */
    private fun sw(answer: ByteArray) = "%02X%02X".format(answer[answer.size - 2], answer[answer.size - 1])

    /** The texts of the visible views under [view]. */
    private fun shown(view: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, whether it is INVISIBLE or GONE.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // Depth first, in child order, so texts come in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A dialog's views are searched from its window's decor view.
     */
    private fun shown(dialog: AlertDialog) = shown(dialog.window!!.decorView)

    /** The first text field under [view]. */
    private fun edit(view: View): EditText = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { edit(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    /**
     * edit recurses depth first; runCatching turns a child's NoSuchElementException into null, and
     * firstNotNullOf throws again if no child holds a field.
     */
    private fun edit(dialog: AlertDialog) = edit(dialog.window!!.decorView)

    /** Taps the first visible view under [view] that reads [label]. */
    private fun tap(view: View, label: String) {
        // isShown also checks ancestors, so views in a hidden branch cannot match.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Fails with a NullPointerException if no view reads the label, and with the label as
        // message if the click runs no listener.
        assertTrue(label, find(view)!!.performClick())
        // Idles so the screen's response to the tap is in place before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
