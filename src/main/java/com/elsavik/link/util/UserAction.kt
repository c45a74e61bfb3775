package com.elsavik.link.util

import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * One attempt to do something the user asked for: it starts when they tap, ends when it completes, fails, or is discarded, and the log has to show all of that.
 */
class UserAction(private val component: String, val label: String) {
    private val startedAt = System.currentTimeMillis()

    /**
     * The tap is logged at construction, and startedAt is taken just before it, so an instance
     * should be created at the moment of the tap.
     */
    init {
        AppLog.i(component, "tap '$label'")
    }

    /**
     * Milliseconds since [label] was tapped.
     */
    val elapsedMs: Long get() = System.currentTimeMillis() - startedAt

    private val after: String get() = AppLog.elapsed(elapsedMs)

    /**
     * Logs the outcome together with the time since the tap.
     */
    fun done(outcome: String) {
        AppLog.i(component, "'$label' → $outcome in $after")
    }

    fun failed(reason: String) {
        AppLog.w(component, "'$label' ✗ $reason after $after")
    }

    fun failed(e: Throwable) {
        failed("${e.javaClass.simpleName}: ${e.message}")
    }

    /**
     * The attempt ended before completing, for example because its work was cancelled.
     */
    fun abandoned(why: String) {
        AppLog.i(component, "'$label' abandoned after $after: $why")
    }

    /**
     * Logs the action as abandoned if [job] is cancelled, with a reason derived from the cancellation and [lifecycle]. Returns [job].
     */
    fun follow(job: Job, lifecycle: Lifecycle? = null): Job {
        // The handler also runs on normal completion and on failure. Only cancellation is logged
        // here, so other outcomes still need done or failed.
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException) {
                abandoned(abandonReason(cause, lifecycle))
            }
        }
        return job
    }
}
