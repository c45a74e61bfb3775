package com.elsavik.link

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts Link in its host, Robolectric, the way a phone does: the real LinkApplication, then the
 * manifest's launcher activity, with the stand-ins running (the backend and a box on loopback, the
 * phone's key store). Prints the texts the screen shows and writes a screenshot of it under
 * target/screens/. With -Dlink.user and -Dlink.password it signs in through the form, the way a
 * user does, and shows the next screen (-Dlink.code answers a second-factor prompt; the offer of
 * fingerprint unlock is declined unless -Dlink.arm=yes).
 *
 * Run: mvn -q test -Dtest=LinkRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LinkRunner {

    @Test fun start() {
        val host = Host()
        println("backend stand-in at ${host.backend.base}, box stand-in T-${host.box.tNumber} at ${host.box.host}:${host.box.port}")
        host.use {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var screen: Activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher)
                .setup().get()
            show(screen, "1-launcher")
            val user = System.getProperty("link.user") ?: return@use
            screen.findViewById<EditText>(R.id.inputUsername).setText(user)
            screen.findViewById<EditText>(R.id.inputPassword).setText(System.getProperty("link.password").orEmpty())
            screen.findViewById<View>(R.id.btnLogin).performClick()
            settle()
            System.getProperty("link.code")?.let { code ->
                val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                (dialog.findViewById<EditText>(android.R.id.edit) ?: findEdit(dialog.window!!.decorView))!!.setText(code)
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
                settle()
            }
            show(screen, "2-after-sign-in")
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }?.let { dialog ->
                println("── dialog")
                texts(dialog.window!!.decorView).forEach { println("   $it") }
                dialog.getButton(if (System.getProperty("link.arm") == "yes") android.app.AlertDialog.BUTTON_POSITIVE else android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
                settle()
            }
            val next: Intent? = shadowOf(screen).nextStartedActivity
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                settle()
                show(screen, "3-" + screen.javaClass.simpleName)
            }
        }
    }

    /** Lets the app's background work finish and the main thread catch up. */
    private fun settle() {
        repeat(20) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("── ${activity.javaClass.simpleName} ($name)")
        texts(root).forEach { println("   $it") }
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.path}")
    }

    /** The texts of the visible views, in layout order. */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(
            (v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.let { "[$it]" })?.replace('\n', ' ')
                ?.let { if (v is EditText) "«$it»" else it },
        )
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
