package com.elsavik.link.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Application-level file journal.
 *
 * Every line goes to logcat regardless of settings. The file receives everything at info and
 * above; debug lines additionally require `detailed` (off by default). The crash handler is
 * always installed so a fatal stack reaches the file before the process dies.
 */
object AppLog {

    const val TAG = "DVBLink"
    private const val FILE_NAME = "link.log"
    /**
     * Rotation is checked before each append, so the file can pass 1 MiB by at most one entry
     * before it is rotated.
     */
    private const val MAX_FILE_BYTES = 1024 * 1024L
    /**
     * The journal is kept as at most three files: link.log, link.log.1 and link.log.2.
     */
    private const val MAX_BACKUPS = 2
    private const val PREFS = "app_log"
    private const val PREF_DETAILED = "detailed"

    /** Single writer thread for the file IO. */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "AppLog").apply { isDaemon = true } }
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside append, which runs on the single
     * executor thread.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile private var detailedOn: Boolean = false
    @Volatile private var logDir: File? = null
    @Volatile private var prefs: SharedPreferences? = null

    /** Journal directory (null until [init]). */
    val directory: File? get() = logDir

    val filePath: String? get() = logDir?.let { File(it, FILE_NAME).absolutePath }

    var detailed: Boolean
        get() = detailedOn
        set(on) {
            // Setting the same value again skips the preference write and the log line.
            if (detailedOn == on) return
            detailedOn = on
            prefs?.edit()?.putBoolean(PREF_DETAILED, on)?.apply()
            i("App", if (on) "detailed journal on: debug lines go to the file"
            else "detailed journal off: the file keeps info and above")
        }

    /** Journal dir: app-specific external files, falling back to internal files. */
    fun init(context: Context) {
        val app = context.applicationContext
        logDir = (app.getExternalFilesDir("logs") ?: File(app.filesDir, "logs")).apply { mkdirs() }
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored toggle is restored before the crash handler and the first line, so early
        // debug lines follow it.
        detailedOn = prefs?.getBoolean(PREF_DETAILED, false) ?: false

        installCrashHandler()

        val version = try {
            app.packageManager.getPackageInfo(app.packageName, 0)
        } catch (_: Exception) {
            null
        }
        val code = version?.let {
            // longVersionCode exists from API 28. Older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
            else @Suppress("DEPRECATION") it.versionCode.toString()
        } ?: "?"
        i(
            "App",
            "DVB Link ${version?.versionName ?: "?"} ($code) starting · " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · " +
                "${Build.MANUFACTURER} ${Build.MODEL} · file ${logDir}/$FILE_NAME",
        )
    }

    /** Debug line: written to the file only in detailed mode. */
    fun d(component: String, message: String) = log(Log.DEBUG, component, message, null)

    fun i(component: String, message: String) = log(Log.INFO, component, message, null)

    fun w(component: String, message: String, t: Throwable? = null) = log(Log.WARN, component, message, t)

    fun e(component: String, message: String, t: Throwable? = null) = log(Log.ERROR, component, message, t)

    /** Line with an explicit priority; below info it is filtered by the detailed toggle like [d]. */
    fun at(priority: Int, component: String, message: String) = log(priority, component, message, null)

    /** Human duration for log lines ("843 ms", "4.2 s", "3 min 6 s"). */
    fun elapsed(ms: Long): String = when {
        ms < 1_000 -> "$ms ms"
        // For example, 4200 gives "4.2 s". At 60 000 and above, 186 000 gives "3 min 6 s".
        ms < 60_000 -> String.format(Locale.US, "%.1f s", ms / 1000.0)
        else -> "${ms / 60_000} min ${(ms % 60_000) / 1000} s"
    }

    private fun log(priority: Int, component: String, message: String, t: Throwable?) {
        val line = "[$component] $message"
        val stack = t?.let { Log.getStackTraceString(it) }
        // logcat: everything; file: info+ always, debug only in detailed mode.
        Log.println(priority, TAG, if (stack == null) line else "$line\n$stack")
        // Debug lines are dropped here, before queueing, so filtered lines never reach the writer
        // thread.
        if (priority < Log.INFO && !detailed) return
        val dir = logDir ?: return
        // The time is taken at the call, so a line that waits in the queue still carries when it
        // was logged.
        val at = System.currentTimeMillis()
        try {
            // After shutdown the line is lost from the file only. Logcat already has it.
            executor.execute { append(dir, at, priority, line, stack) }
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun append(dir: File, at: Long, priority: Int, line: String, stack: String?) {
        try {
            val file = File(dir, FILE_NAME)
            if (file.length() > MAX_FILE_BYTES) rotate(dir)
            val text = buildString {
                append(stamp.format(Date(at))).append(' ').append(levelChar(priority)).append(' ').append(line).append('\n')
                if (stack != null) append(stack).append('\n')
            }
            file.appendText(text)
        } catch (_: Exception) {
        }
    }

    private fun rotate(dir: File) {
        // The loop counts down so link.log.1 moves to .2 before link.log takes the .1 name. The
        // old .2 is dropped.
        for (i in MAX_BACKUPS downTo 1) {
            val src = if (i == 1) File(dir, FILE_NAME) else File(dir, "$FILE_NAME.${i - 1}")
            val dst = File(dir, "$FILE_NAME.$i")
            if (src.exists()) {
                // The old target is deleted first so renameTo never has to replace an existing
                // file.
                dst.delete()
                src.renameTo(dst)
            }
        }
    }

    /** Blocks until queued lines are written (crash handler). */
    private fun flush() {
        try {
            // The empty task runs after every earlier task in the single-thread FIFO. Waiting on
            // it means queued lines are written. The 1 s cap keeps a stuck write from holding up
            // the crash.
            executor.submit {}.get(1, TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
    }

    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                e("Crash", "uncaught exception on thread '${thread.name}' — the app dies", ex)
                flush()
            }
            // Chaining keeps the platform's default crash handling, which ends the process.
            previous?.uncaughtException(thread, ex)
        }
    }

    private fun levelChar(priority: Int): Char = when (priority) {
        Log.VERBOSE -> 'V'
        Log.DEBUG -> 'D'
        Log.INFO -> 'I'
        Log.WARN -> 'W'
        Log.ERROR -> 'E'
        else -> '?'
    }
}
