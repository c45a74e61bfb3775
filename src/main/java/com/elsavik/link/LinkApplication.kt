package com.elsavik.link

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.elsavik.link.fleet.EventNotifier
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.update.AppUpdater
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.MainThreadWatchdog
import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.ScreenTrace

/**
 * Implementing ImageLoaderFactory makes Coil build its app-wide singleton loader from
 * newImageLoader, so every image request shares PhotoCdn.client.
 */
class LinkApplication : Application(), ImageLoaderFactory {

    /** One app-wide image loader using the fleet photo CDN's HTTP client. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { PhotoCdn.client }
            // Serve cached bytes regardless of the server's cache headers; the
            // crossfade still softens any first download.
            .respectCacheHeaders(false)
            .crossfade(true)
            .build()

    override fun onCreate() {
        super.onCreate()
        // AppLog is set up first so every later step, including installStrictMode, can write to
        // it.
        AppLog.init(this)
        ResilientDns.init(this)
        ScreenTrace.install(this)
        AppUpdater.init(this)
        MainThreadWatchdog.start()
        // Re-attach the event notifier to its persisted subscriptions.
        EventNotifier.restore(this)
        // Release builds skip StrictMode. Because it is installed last, work done by the init
        // calls above is never reported.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) installStrictMode()
    }

    /**
     * StrictMode audit, debuggable builds only. Violations land in logcat
     * under the `StrictMode` tag.
     */
    private fun installStrictMode() {
        // penaltyLog only logs: violations never crash or stall a debug build.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .detectCustomSlowCalls()
                .penaltyLog()
                .build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectLeakedClosableObjects()
                .detectLeakedSqlLiteObjects()
                .detectActivityLeaks()
                .penaltyLog()
                .build()
        )
        AppLog.i("App", "StrictMode on (debuggable build): violations under logcat tag StrictMode")
    }
}
