package com.elsavik.link

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts Link in its host, Robolectric, the way a phone does: the real LinkApplication, then the
 * manifest's launcher activity, with the stand-ins running (the backend and a box on loopback, the
 * phone's key store). Prints the texts the screen shows and writes a screenshot of it under
 * target/screens/. Then it does what a user does, step by step, from -Dlink.steps (separated by
 * `;`), printing and screenshotting the screen after each:
 *   type:<view id>=<text>   types into a field      tap:<view id or shown text>   taps it
 *   enter:<view id>         the keyboard's action   back                           the back button
 *   wait:<ms>               lets time pass (the app's clock runs with the wall clock)
 * e.g. -Dlink.steps="type:inputUsername=ines;type:inputPassword=field-2024;tap:btnLogin;tap:Not now"
 * (stubs/backend/backend.json lists the users). A screen an action opens becomes the current one;
 * the one below it is paused and stopped, and resumed when the other closes; a finished one is
 * destroyed.
 *
 * Run: mvn -q test -Dtest=LinkRunner -Dsurefire.failIfNoSpecifiedTests=false -Dlink.steps=...
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LinkRunner {

    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private var clock = System.currentTimeMillis()

    @Test fun start() = Host().use { host ->
        println("backend stand-in at ${host.backend.base}, box stand-in T-${host.box.tNumber} at ${host.box.host}:${host.box.port}")
        val app = RuntimeEnvironment.getApplication()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show("0-launcher")
        System.getProperty("link.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                println("» $step")
                act(step)
                settle()
                follow()
                show("${i + 1}-${step.substringBefore(':')}")
            }
    }

    private fun open(intent: android.content.Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val below = screens.lastOrNull()?.pause()
        screens.addLast(Robolectric.buildActivity(type, intent).setup())
        below?.stop()
        settle()
    }

    /**
     * Makes a screen the current activity started the current one; a finished screen is destroyed,
     * and when it was the current one, the screen below it is resumed.
     */
    private fun follow() {
        while (true) {
            val next = shadowOf(screens.last().get()).nextStartedActivity
            if (next != null) { open(next); continue }
            val done = screens.lastOrNull { it.get().isFinishing && !it.get().isDestroyed } ?: return
            if (done === screens.last() && screens.size > 1) {
                done.pause()
                screens[screens.size - 2].restart().resume().topActivityResumed(true)
                done.stop()
            }
            done.destroy()
            if (screens.size > 1) screens.remove(done)
        }
    }

    private fun top(): Activity = screens.last().get()

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, top().window.decorView)

    private fun act(step: String) {
        val arg = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "tap" -> find(arg).performClick()
            "enter" -> (find(arg) as EditText).let { it.onEditorAction(it.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) }
            "back" -> dialog()?.onBackPressed() ?: top().onBackPressed()
            "wait" -> repeat((arg.toLongOrNull() ?: 1000L).div(100).toInt()) { tick() }
            else -> error("unknown step: $step")
        }
    }

    /** The shown view with that id name, else the shown view whose text is [what]. */
    private fun find(what: String): View {
        val id = RuntimeEnvironment.getApplication().resources.getIdentifier(what, "id", "com.elsavik.link")
        return roots().firstNotNullOfOrNull { root -> if (id != 0) root.findViewById<View>(id)?.takeIf { it.isShown } else null }
            ?: roots().firstNotNullOfOrNull { byText(it, what) }
            ?: error("no view '$what' shown")
    }

    private fun byText(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v !is EditText && v.text.toString() == text -> clickable(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { byText(v.getChildAt(it), text) }
        else -> null
    }

    /** The view itself when it takes taps, else the nearest parent that does (a row). */
    private fun clickable(v: View): View {
        var at: View = v
        while (!at.isClickable && at.parent is View) at = at.parent as View
        return if (at.isClickable) at else v
    }

    /** Lets the app's background work finish and the main thread catch up. */
    private fun settle() = repeat(20) { tick() }

    /** 100 ms pass; the main looper's clock moves by the time that passed and runs what fell due. */
    private fun tick() {
        Thread.sleep(100)
        val now = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS)
        clock = now
    }

    private fun show(name: String) {
        val activity = top()
        println("── ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("   $it") }
        dialog()?.let { d -> println("   ── dialog"); texts(d.window!!.decorView).forEach { println("      $it") } }
        val root = activity.window.decorView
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
