package com.elsavik.link.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.elsavik.link.backend.BackendSession

/**
 * Logs each screen as it comes to the front, and the tab a screen switches to, and knows whether
 * any screen of the app is started: the watchdog only watches while one is, and the backend
 * session's away clock runs while none is.
 */
object ScreenTrace {

    /** A screen that tells the trace more than its class name, e.g. which box it shows. */
    interface Described {
        val screenDescription: String
    }

    private const val LOG = "Screen"

    /** Started activities; only changed on the main thread. */
    @Volatile private var started = 0

    val inForeground: Boolean get() = started > 0

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) {
                    AppLog.i(LOG, "app in the foreground")
                    BackendSession.onEnteredForeground()
                }
            }

            override fun onActivityResumed(activity: Activity) = AppLog.i(LOG, "→ ${name(activity)}")

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) {
                    AppLog.i(LOG, "app in the background")
                    BackendSession.onEnteredBackground()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Records that [activity] now shows its tab [tag]. */
    fun tab(activity: Activity, tag: String) = AppLog.i(LOG, "${name(activity)} · tab $tag")

    private fun name(activity: Activity): String =
        activity.javaClass.simpleName + ((activity as? Described)?.let { " · ${it.screenDescription}" } ?: "")
}
