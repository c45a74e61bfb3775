package com.elsavik.link

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.nfc.cardemulation.HostApduService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.badge.BadgeHceService
import com.elsavik.link.boxlink.BoxSession
import java.io.File
import java.io.FileOutputStream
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
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.box.BadgeReader

/**
 * Starts Link in its host, Robolectric, the way a phone does: the real LinkApplication, then the
 * manifest's launcher activity, with the stand-ins running (Host: the backend and a box on
 * loopback, the box present nearby and its badge reader, the phone's key store, fingerprint and
 * installer). Prints the texts the screen shows, what Android asks or shows above it and the
 * notifications, and writes a screenshot under target/screens/. Then it does what a user does, step by step, from -Dlink.steps
 * (separated by `;`; `{box}` stands for the box's host:port), printing and screenshotting after each:
 *   type:<view id>=<text>   types into a field (type:<n>=<text>: the n-th field shown)
 *   tap:<view id or shown text>  taps it, or the row it lies on (or a list's item)
 *   touch:<view id or class>=<x>,<y>  a finger down and up at that point (fractions of the view's size)
 *   drag:<view id or class>=<x1>,<y1>><x2>,<y2>  a finger down at one point, moved to the other, lifted
 *   enter:<view id>         the keyboard's action
 *   back                    the back button (at Android's prompt or screen: cancels it)
 *   wait:<ms>               lets time pass (the app's clock runs with the wall clock)
 *   swipe:<view id>[=<n>]   swipes it leftwards (to the next) n times, rightwards when n < 0
 *   allow, deny             answers Android's permission request
 *   finger                  lays the enrolled finger on the sensor, under the fingerprint prompt
 *   pick:<file>             answers Android's file picker with target/<file> (back dismisses it)
 *   accept                  accepts the installer's confirmation (back cancels it)
 *   work                    runs the app's due background work
 *   notification:<title>    taps the notification with that title
 *   reader                  holds the phone against the box's badge reader
 *   launch                  opens Link from the launcher, as after Android ended its process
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
    private lateinit var host: Host
    private val app get() = RuntimeEnvironment.getApplication()

    /** Android's own screen the app opened (a permission request, a file picker, the installer's confirmation), and who opened it. */
    private var system: Pair<Intent, Activity>? = null

    @Test fun start() = Host().use { host ->
        this.host = host
        File("target/screens").deleteRecursively()
        val box = "${host.box.host}:${host.box.port}"
        println("backend stand-in at ${host.backend.base}, box stand-in T-${host.box.tNumber} at {box} = $box")
        launch()
        show("0-launcher")
        System.getProperty("link.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                println("» $step")
                act(step.replace("{box}", box))
                settle()
                follow()
                show("${i + 1}-${step.substringBefore(':')}")
            }
    }

    private fun open(intent: android.content.Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // the app left, a screen opens on its own (from a notification)
        screens.removeAll { it.get().isDestroyed }
        val below = screens.lastOrNull()?.pause()
        screens.addLast(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true))
        below?.stop()
        settle()
    }

    /**
     * Link from the launcher, as after Android ended its process: its screens are gone and so is
     * what it held in memory (the backend session, the box's link); what it stored stays.
     */
    private fun launch() {
        screens.reversed().filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        screens.clear()
        system = null
        BackendSession.close()
        BoxSession.close()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * Makes a screen the current activity started the current one; a finished screen is destroyed,
     * and when it was the current one, the screen below it is resumed.
     */
    private fun follow() {
        while (true) {
            val next = shadowOf(screens.last().get()).nextStartedActivity
            if (next != null && next.component?.packageName != app.packageName) { system = next to top(); continue }
            if (next != null) { open(next); continue }
            val done = screens.lastOrNull { it.get().isFinishing && !it.get().isDestroyed } ?: return
            if (done === screens.last() && screens.size > 1) {
                done.pause()
                screens[screens.size - 2].restart().resume().topActivityResumed(true).windowFocusChanged(true)
                done.stop()
            }
            done.destroy()
            if (screens.size > 1) screens.remove(done)
            settle()
        }
    }

    private fun top(): Activity = screens.last().get()

    /** The dialog shown over the current screen. */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { d ->
        d.isShowing && generateSequence(d.context) { (it as? android.content.ContextWrapper)?.baseContext }.any { it === top() }
    }

    private var toasts = 0

    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, top().window.decorView)

    private fun act(step: String) {
        val arg = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "type" -> field(arg.substringBefore('=')).also(::inView).setText(arg.substringAfter('='))
            "tap" -> find(arg).let { v -> inView(v); (v.parent as? AdapterView<*>)?.let { it.performItemClick(v, it.getPositionForView(v), 0) } ?: clickable(v).performClick() }
            "touch" -> find(arg.substringBefore('=')).let { v -> inView(v); point(v, arg.substringAfter('=')).let { Host.press(v, it, it) } }
            "drag" -> find(arg.substringBefore('=')).let { v ->
                inView(v)
                arg.substringAfter('=').split('>').let { (from, to) -> Host.press(v, point(v, from), point(v, to)) }
            }
            "enter" -> (find(arg) as EditText).let { it.onEditorAction(it.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) }
            "back" -> when {
                system != null -> answerSystem(null)
                ShadowBiometricPrompt.getCurrentPrompt() != null ->
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
                else -> dialog()?.onBackPressed() ?: top().onBackPressed()
            }
            "swipe" -> swipe(find(arg.substringBefore('=')), arg.substringAfter('=', "1").toInt())
            "allow", "deny" -> answerPermission(step == "allow")
            "finger" -> Host.touchSensor(top() as FragmentActivity)
            "pick" -> answerSystem(File("target", arg).absoluteFile)
            "accept" -> answerSystem(null, accept = true)
            "work" -> println("   work: ${host.runDueWork()}")
            "notification" -> tapNotification(arg)
            "reader" -> Robolectric.setupService(BadgeHceService::class.java).let { phone ->
                println("   the box's reader: " + BadgeReader(host.box).hold { phone.processCommandApdu(it, null) })
                phone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
            }
            "launch" -> launch()
            "wait" -> repeat((arg.toLongOrNull() ?: 1000L).div(100).toInt()) { tick() }
            else -> error("unknown step: $step")
        }
    }

    /** Scrolls [v] into the screen, as a user does before touching it. */
    private fun inView(v: View) = v.requestRectangleOnScreen(android.graphics.Rect(0, 0, v.width, v.height), true)

    /** The field with that id name, or the n-th field shown (from 1) for a number. */
    private fun field(what: String): EditText = what.toIntOrNull()?.let { n ->
        roots().flatMap { fields(it) }.getOrNull(n - 1) ?: error("no field $n shown")
    } ?: find(what) as EditText

    /** [v] and the views under it, in layout order, as far as they are shown. */
    private fun shown(v: View): Sequence<View> = if (!v.isShown) emptySequence() else sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(shown(v.getChildAt(i)))
    }

    private fun fields(v: View): List<EditText> = shown(v).filterIsInstance<EditText>().toList()

    /** A point of [view] given as fractions of its width and height, "x,y". */
    private fun point(view: View, at: String) = at.split(',').let { (x, y) -> PointF(x.toFloat() * view.width, y.toFloat() * view.height) }

    /** [times] flings across [view], each settled; leftwards when positive. */
    private fun swipe(view: View, times: Int) = repeat(Math.abs(times)) {
        Host.fling(view, if (times > 0) -view.width / 3f else view.width / 3f)
        settle()
    }

    /** The permissions Android asks the user to allow now. */
    private fun asked() = system?.first?.takeIf { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        ?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)

    /**
     * The user answers the permission request: all it asks for, allowed or denied. The answer is
     * the result of the request the activity started, as Android delivers it.
     */
    private fun answerPermission(allow: Boolean) {
        val perms = checkNotNull(asked()) { "no permission asked" }
        val (intent, asker) = system!!
        system = null
        if (allow) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(asker).receiveResult(intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result }))
    }

    /** Android's screen is left: the file picker with [file] chosen (or none), the installer's confirmation accepted or not, a permission denied. */
    private fun answerSystem(file: File?, accept: Boolean = false) {
        if (asked() != null) return answerPermission(false)
        val (intent, asker) = checkNotNull(system) { "no Android screen open" }
        system = null
        if (intent.action == Intent.ACTION_CREATE_DOCUMENT) {
            if (file == null) return shadowOf(asker).receiveResult(intent, Activity.RESULT_CANCELED, null)
            val uri = Uri.fromFile(file)
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
            shadowOf(asker).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
        } else {
            host.answerInstall(accept)
            if (accept) app.packageManager.getPackageInfo(app.packageName, 0).let { println("   Android installed ${it.versionName} (${it.longVersionCode})") }
        }
    }

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    private fun notifications() = notificationManager.activeNotifications.map { it.notification }

    /** Opens what the notification leads to; one that cancels itself on a tap goes. */
    private fun tapNotification(title: String) {
        val shown = notificationManager.activeNotifications.first { it.notification.extras.getString("android.title") == title }
        shown.notification.contentIntent.send()
        if (shown.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(shown.tag, shown.id)
    }

    /** The shown view with that id name, else the shown view whose text is [what], else one of that class (a view built without an id). */
    private fun find(what: String): View {
        val id = RuntimeEnvironment.getApplication().resources.getIdentifier(what, "id", "com.elsavik.link")
        return roots().firstNotNullOfOrNull { root -> if (id != 0) root.findViewById<View>(id)?.takeIf { it.isShown } else null }
            ?: roots().firstNotNullOfOrNull { byText(it, what) }
            ?: roots().firstNotNullOfOrNull { byClass(it, what) }
            ?: error("no view '$what' shown")
    }

    private fun byText(v: View, text: String): View? =
        shown(v).firstOrNull { it is TextView && it !is EditText && it.text.toString().replace('\n', ' ') == text }
            ?.let { if (it.parent is AdapterView<*>) it else clickable(it) }

    private fun byClass(v: View, name: String): View? = shown(v).firstOrNull { it.javaClass.simpleName == name }

    /** The view itself when it takes taps, else the nearest parent that does (a row). */
    private fun clickable(v: View): View {
        var at: View = v
        while (!at.isClickable && at.parent is View) at = at.parent as View
        return if (at.isClickable) at else v
    }

    /** Lets the app's background work finish and the main thread catch up, after the display drew the step's animations. */
    private fun settle() {
        frames()
        repeat(20) { tick() }
    }

    /**
     * The phone's display: it draws the screen frame after frame, at each frame's time, while a
     * shown view plays an animation (at most 3 s). Drawing is what plays a view's animation on
     * Android and tells the view when it starts and ends (a pull to refresh starts its refresh at
     * that end); Robolectric plays it without drawing and leaves those out. Its own first step of an
     * animation waits for the next frame, so the drawing comes first, and Robolectric leaves an
     * animation the drawing started to the drawing.
     */
    private fun frames(): Unit = repeat(200) {
        if (top().isDestroyed) return
        val shown = roots()
        if (shown.none { root -> shown(root).any { it.animation != null } }) return
        shown.forEach { root ->
            ReflectionHelpers.getField<Any?>(root, "mAttachInfo")?.let { ReflectionHelpers.setField(it, "mDrawingTime", android.os.SystemClock.uptimeMillis()) }
        }
        screen()
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS)
    }

    /** 100 ms pass; the main looper's clock moves by the time that passed and runs what fell due. */
    private fun tick() {
        Thread.sleep(100)
        val now = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS)
        clock = now
    }

    /** The screen as the phone shows it: the current screen and the dialog over it, centred, as Android lays a dialog's window out. */
    private fun screen(): Bitmap {
        val root = top().window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot).also { root.draw(it) }
        dialog()?.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        return shot
    }

    private fun show(name: String) {
        val activity = top()
        val gone = activity.isDestroyed
        println(if (gone) "── no Link screen: the phone's home screen" else "── ${activity.javaClass.simpleName}")
        if (!gone) {
            texts(activity.window.decorView).forEach { println("   $it") }
            dialog()?.let { d -> println("   ── dialog"); texts(d.window!!.decorView).forEach { println("      $it") } }
        }
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("   ── Android asks for a fingerprint: ${it.title}") }
        asked()?.let { println("   ── Android asks to allow: ${it.joinToString { p -> p.substringAfterLast('.') }}") }
            ?: system?.let { (intent, _) -> println("   ── Android's screen: ${intent.action} ${intent.getStringExtra(Intent.EXTRA_TITLE) ?: ""}") }
        if (ShadowToast.shownToastCount() > toasts) println("   ── toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        notifications().forEach { println("   ── notification: ${it.extras.getString("android.title")} · ${it.extras.getCharSequence("android.text") ?: ""}") }
        if (gone) return
        val shot = screen()
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.path}")
    }

    /** A box, switch, list item or filter chip that is ticked or not (not a button). */
    private fun checkable(v: View) = v is android.widget.CheckedTextView ||
        v is android.widget.CompoundButton && (v as? com.google.android.material.chip.Chip)?.isCheckable != false

    /** The texts of the visible views, in layout order. */
    private fun texts(v: View): List<String> = shown(v).filterIsInstance<TextView>().mapNotNull { t ->
        (t.text?.toString()?.takeIf { it.isNotBlank() } ?: t.hint?.let { "[$it]" })?.replace('\n', ' ')
            ?.let { if (t is EditText) "«$it»" else it }
            ?.let { if (checkable(t)) (if ((t as android.widget.Checkable).isChecked) "[x] " else "[ ] ") + it else it }
    }.toList()
}
