package com.elsavik.link.backend

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elsavik.link.Host
import com.elsavik.link.R
import com.elsavik.link.fleet.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A user signs in from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var host: Host

    @Before fun setUp() { host = Host() }

    @After fun tearDown() = host.close()

    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun signIn(user: String, password: String) {
        login.findViewById<EditText>(R.id.inputUsername).setText(user)
        login.findViewById<EditText>(R.id.inputPassword).setText(password)
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        settle()
    }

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
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        val nav = home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
        assertEquals(listOf("Boxes", "Events", "More"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertEquals(R.id.nav_boxes, nav.selectedItemId)
        assertEquals(true, home.findViewById<android.view.View>(R.id.grid).isShown)
    }

    @Test fun refusalsShowTheirMessage() {
        signIn("", "field-2024")
        assertEquals("Enter your user name and your password.", status())
        signIn("ines", "wrong")
        assertEquals("Sign-in refused (invalid_credentials).", status())
        signIn("claire", "sales-only")
        assertEquals("Sign-in refused (group_not_allowed:SALES).", status())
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

    private fun findEdit(dialog: AlertDialog): EditText? {
        fun find(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)
    }
}
