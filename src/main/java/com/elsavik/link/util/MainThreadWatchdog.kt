package com.elsavik.link.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * Finds the places that freeze the UI.
 *
 * A background thread posts a message to the main looper every [PERIOD_MS]
 * while the app is in the foreground. If it hasn't run within [STALL_MS], the
 * main thread is blocked right now, and its current stack is captured.
 *
 * ```
 * main thread blocked 1.42s
 *       at <frame>
 *       at <frame>
 * ```
 *
 * The stall is logged once, when the main thread recovers or after
 * [GIVE_UP_MS] ("and counting").
 */
internal object MainThreadWatchdog {

  private const val LOG = "UI"
  private const val STALL_MS = 700L
  private const val PERIOD_MS = 500L
  private const val GIVE_UP_MS = 20_000L
  private const val FRAMES = 12

  @Volatile
  private var running = false

  fun start() {
    // Once running is set, a later call returns without starting another thread.
    if (running) return
    running = true

    val main = Handler(Looper.getMainLooper())
    val mainThread = Looper.getMainLooper().thread

    Thread({ loop(main, mainThread) }, "MainThreadWatchdog").apply {
      // Daemon, so this endless loop doesn't keep the process alive.
      isDaemon = true
      start()
    }
  }

  private fun loop(main: Handler, mainThread: Thread) {
    while (true) {
      Thread.sleep(PERIOD_MS)
      if (!ScreenTrace.inForeground) continue

      val blockedSince = SystemClock.uptimeMillis()
      // A fresh counter each round means a late post from an earlier round can't mark this round
      // as run. 0 means not yet run.
      val ranAt = AtomicLong(0)
      main.post { ranAt.set(SystemClock.uptimeMillis()) }

      // Healthy: the post has run by now and no stack is captured.
      Thread.sleep(STALL_MS)
      if (ranAt.get() != 0L) continue

      // Capture the stack *now*, while it's still the thing that's running.
      val stack = mainThread.stackTrace.take(FRAMES).joinToString("\n      at ")

      // Polls every 50 ms until the post runs or GIVE_UP_MS has passed since it was posted.
      while (ranAt.get() == 0L && SystemClock.uptimeMillis() - blockedSince < GIVE_UP_MS) {
        Thread.sleep(50)
      }

      val recovered = ranAt.get() != 0L
      // Counted from the post, so the 700 ms wait is included. A post that runs 1.42 s late is
      // logged as "1.42s".
      val blockedFor = (if (recovered) ranAt.get() else SystemClock.uptimeMillis()) -
        blockedSince

      // An unrecovered stall is not reported once the app has left the foreground.
      if (!recovered && !ScreenTrace.inForeground) continue

      AppLog.w(
        LOG,
        "main thread blocked ${AppLog.elapsed(blockedFor)}" +
          (if (recovered) "" else " and counting") +
          "\n      at $stack",
      )
    }
  }
}
