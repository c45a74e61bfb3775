/*
 * Drives LoginActivity under Robolectric against a Host, from the typed form to the start of
 * HomeActivity. signIn fills the form, clicks, waits for one of three answers (the form enabled
 * again, a dialog, or the activity finishing), then calls settle. The fingerprint tests go through
 * BiometricUnlock, which seals the refresh token on acceptance and opens it again on the next
 * start. The later tests depend on BackendSession being closed between activity starts, and on
 * refresh tokens being single-use.
 */
package com.elsavik.link.backend

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elsavik.link.Host
import com.elsavik.link.R
import com.elsavik.link.fleet.ui.HomeActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** A user signs in from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Created fresh for each test and closed in tearDown.
     */
    private lateinit var host: Host

    @Before fun setUp() { host = Host() }

    @After fun tearDown() = host.close()

    /**
     * Lazy, so the activity is built on first use, after setUp has created the Host; JUnit makes a
     * new test instance, and so a new activity, for every test.
     */
    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun signIn(user: String, password: String) {
        login.findViewById<EditText>(R.id.inputUsername).setText(user)
        login.findViewById<EditText>(R.id.inputPassword).setText(password)
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        // the answer: the form again, a dialog (second factor, fingerprint offer), or home
        Host.waitFor("the answer") {
            // This condition covers all three answers: the button enabled again means the form is
            // back, a dialog means a second factor or a fingerprint offer, and finishing means
            // home.
            login.findViewById<TextView>(R.id.btnLogin).isEnabled || ShadowDialog.getLatestDialog() != null || login.isFinishing
        }
        // The answer can post further work to the main thread, so the looper is run a while
        // longer.
        settle()
    }

    /**
     * 20 rounds of a 25 ms sleep followed by a main-looper idle, about half a second in all.
     * Background threads get time to post their results, and the looper then runs them.
     */
    private fun settle() = repeat(20) {
        Thread.sleep(25)
        ShadowLooper.idleMainLooper()
    }

    private fun status() = login.findViewById<TextView>(R.id.tvLoginStatus).text.toString()

    @Test fun aPasswordSignInLandsOnHome() {
        signIn("ines", "field-2024")
        // decline the offer of fingerprint unlock
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("ines", BackendSession.username)
        // home opens on the Boxes tab, with its three tabs
        val controller = Robolectric.buildActivity(HomeActivity::class.java, next).setup()
        val home = controller.get()
        val nav = home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
        assertEquals(listOf("Boxes", "Events", "More"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertEquals(R.id.nav_boxes, nav.selectedItemId)
        assertEquals(true, home.findViewById<android.view.View>(R.id.grid).isShown)
        // ended, so that it does not follow the app's updater in later tests
        controller.pause().stop().destroy()
    }

    @Test fun refusalsShowTheirMessage() {
        // With an empty user name the form shows its own message, which comes before any of the
        // backend's reasons.
        signIn("", "field-2024")
        assertEquals("Enter your user name and your password.", status())
        signIn("ines", "wrong")
        assertEquals("Sign-in refused (invalid_credentials).", status())
        signIn("claire", "sales-only")
        assertEquals("Sign-in refused (group_not_allowed:SALES).", status())
        // None of the refusals started an activity or left a session open.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(false, BackendSession.isLoggedIn())
    }

    @Test fun theSecondFactorIsAskedThenGrants() {
        signIn("marc", "second-factor")
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        (prompt.findViewById<EditText>(android.R.id.edit) ?: findEdit(prompt))!!.setText("424242")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("marc", BackendSession.username)
        assertEquals("SYSADMIN", BackendSession.group)
    }

    @Test fun fingerprintUnlockAfterAPasswordSignIn() {
        signIn("ines", "field-2024")
        // accept the offer, and confirm with a finger
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        Host.touchSensor(login)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Accepting the offer and confirming with a finger leaves a sealed session on the device.
        assertTrue(BiometricUnlock.hasSealedSession(login))

        // the next start: the prompt instead of the form, and the refreshed session
        BackendSession.close()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().windowFocusChanged(true).get()
        settle()
        // On this start the password form is hidden and the fingerprint prompt is shown in its
        // place.
        assertEquals(View.GONE, next.findViewById<View>(R.id.passwordForm).visibility)
        Host.touchSensor(next)
        // The first touch opens the sealed token and spends it on a refresh, which reopens the
        // session as ines.
        Host.waitFor("the refreshed session") { BackendSession.isLoggedIn() }
        assertEquals("ines", BackendSession.username)
        // the rotated refresh token is sealed again
        Host.touchSensor(next)
        assertEquals(HomeActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        // The sealed token is unlocked and spent again. This can only be Granted if the rotated
        // token was sealed, because the token spent at the first touch is refused, as
        // BackendAuthTest shows.
        val sealed = BiometricUnlock.open(next, BiometricUnlock.unlockCipher(next)!!)!!
        assertTrue(runBlocking { BackendAuth.refreshSession(sealed) } is BackendAuth.Outcome.Granted)
    }

    @Test fun aFingerprintOfferThatTimesOutStillLandsOnHome() {
        signIn("ines", "field-2024")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // no finger comes, and the prompt ends on its own
        val prompt = ShadowBiometricPrompt::class.java
        // Robolectric's ShadowBiometricPrompt keeps the running prompt in a private static field,
        // read here by reflection once it is set.
        Host.waitFor("the fingerprint prompt") { ReflectionHelpers.getStaticField<Any?>(prompt, "currentAuthenticateSession") != null }
        val session = ReflectionHelpers.getStaticField<Any>(prompt, "currentAuthenticateSession")
        // The session is taken out of the shadow, and its callback is then given a timeout error,
        // as when the prompt ends with no finger.
        ReflectionHelpers.setStaticField(prompt, "currentAuthenticateSession", null)
        ReflectionHelpers.getField<android.hardware.biometrics.BiometricPrompt.AuthenticationCallback>(session, "callback")
            .onAuthenticationError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Timed out")
        settle()
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)
        // An offer that timed out seals nothing, yet the user still reaches home.
        assertFalse(BiometricUnlock.hasSealedSession(login))
    }

    @Test fun aRefusedRefreshFallsBackToThePassword() {
        // exp is in whole seconds: a JWT of two seconds has one to two left when it is issued
        host.backend.tokenSeconds = 2
        signIn("ines", "field-2024")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        Host.touchSensor(login)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // the session renews itself once its JWT has expired, spending the sealed refresh token
        Host.waitFor("the JWT to expire") { !BackendSession.isLoggedIn() }
        // The renewal spends the sealed refresh token. The new refresh token it returns is not
        // sealed, so the sealed one is now stale.
        assertTrue(runBlocking { BackendSession.ensureOpen() })

        BackendSession.close()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().windowFocusChanged(true).get()
        settle()
        // The stale sealed token is refused as refresh_rejected, so the sealed session is dropped
        // and the password form comes back with the reason.
        Host.touchSensor(next)
        Host.waitFor("the password form") { next.findViewById<View>(R.id.passwordForm).visibility == View.VISIBLE }
        assertEquals("Your session has ended (refresh_rejected): sign in with your password.",
            next.findViewById<TextView>(R.id.tvLoginStatus).text.toString())
        assertFalse(BiometricUnlock.hasSealedSession(next))
        // No activity is started after the refusal.
        assertNull(shadowOf(next).nextStartedActivity)
    }

    /**
     * A depth-first search in child order from the decor view: returns the first EditText found,
     * or null when there is none.
     */
    private fun findEdit(dialog: AlertDialog): EditText? {
        fun find(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)
    }
}
