package com.elsavik.link.util

import android.util.Log
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * runCatching that does NOT swallow cancellation.
 *
 * The stdlib runCatching captures CancellationException into Result.failure; this one rethrows
 * it so a cancelled coroutine stops instead of carrying on with a failure result.
 */
inline fun <T> runCatchingCancellable(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (ce: CancellationException) {
    // Cancellation is caught first and rethrown, before the general Throwable catch can turn it
    // into a failure.
    throw ce
} catch (t: Throwable) {
    Result.failure(t)
}

/** Poll duration from which [logPoll] logs a warning instead of a debug line. */
const val SLOW_POLL_MS = 15_000L

/** One line per poll; slow polls are logged as warnings. */
fun logPoll(component: String, subject: String, n: Int, pollStartedAt: Long, waitStartedAt: Long, result: String) {
    val took = System.currentTimeMillis() - pollStartedAt
    // Whole seconds from the start of the wait to the start of this poll. For example, 12 500 ms
    // gives 12.
    val inSec = (pollStartedAt - waitStartedAt) / 1000
    // The bound is inclusive, so a poll of exactly 15 000 ms logs a warning.
    if (took >= SLOW_POLL_MS) {
        AppLog.w(component, "$subject poll $n ($inSec s in) took ${AppLog.elapsed(took)}: $result")
    } else {
        AppLog.d(component, "$subject poll $n ($inSec s in): $result, ${AppLog.elapsed(took)}")
    }
}

/**
 * Makes a cancelled coroutine visible in the log: when the job completes with a cancellation,
 * logs how long it ran and why it was abandoned.
 */
fun Job.logIfAbandoned(
    component: String,
    what: String,
    lifecycle: Lifecycle? = null,
    priority: Int = Log.DEBUG,
): Job {
    // The timer starts when this is attached, not when the job started.
    val startedAt = System.currentTimeMillis()
    invokeOnCompletion { cause ->
        if (cause is CancellationException) {
            val took = System.currentTimeMillis() - startedAt
            val why = abandonReason(cause, lifecycle)
            AppLog.at(priority, component, "$what abandoned after ${AppLog.elapsed(took)}: $why")
        }
    }
    return this
}

/** Why a job was cancelled: the screen was destroyed, the cancellation message, or plain "cancelled". */
fun abandonReason(cause: CancellationException, lifecycle: Lifecycle?): String {
    // A destroyed lifecycle takes priority over any cancellation message.
    if (lifecycle != null && lifecycle.currentState == Lifecycle.State.DESTROYED) {
        return "screen left"
    }
    val raw = cause.message
    // The generic "Job was cancelled" text is treated like having no message.
    return if (raw.isNullOrBlank() || raw == "Job was cancelled") "cancelled" else raw
}
