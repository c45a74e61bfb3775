package com.elsavik.link.stats

import android.content.Context
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.logPoll
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reads the device's `.conf` snapshots — the body of a [StatsRepository.Entry]
 * parsed into a [ConfDocument].
 *
 * [await] waits for a `.conf` answering a request; only entries listed since the
 * request and not yet judged are read and handed to the caller's check.
 */
object ConfRepository {
    private const val LOG = "Conf"

    /** The device's latest `.conf` document, falling back to the full listing when the recent one yields nothing. */
    suspend fun latest(ctx: Context, deviceId: Int): ConfDocument? = withContext(Dispatchers.IO) {
        val recent = try {
            Result.success(StatsRepository.recent(deviceId, ".conf", 60).firstOrNull())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val last = recent
            .onFailure { AppLog.w(LOG, "T-$deviceId latest: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()
            ?: StatsRepository.entries(deviceId, 1, ".conf").firstOrNull()
            ?: return@withContext null
        document(ctx, deviceId, last, quick = true)
    }

    /** One entry's body, parsed — null when it can't be read or parsed. */
    suspend fun document(
        ctx: Context, deviceId: Int, entry: StatsRepository.Entry, quick: Boolean = false,
    ): ConfDocument? = withContext(Dispatchers.IO) {
        val parsed = try {
            Result.success(ConfParser.parse(StatsRepository.text(ctx, deviceId, entry, quick), entry.name, entry.loggedAtMs))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        parsed
            .onFailure { AppLog.w(LOG, "T-$deviceId ${entry.name}: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()
    }

    const val POLL_MS = 5_000L

    /** Wait before the first poll. */
    const val FIRST_POLL_MS = 5_000L

    /**
     * Waits for an answer after a request made at [requestedAtMs]. A `.conf` counts
     * when it was logged no earlier than a minute before the request, has not been
     * judged yet, and [accept] takes it; the bytes are only read for such entries.
     * Polls every [pollMs] until then, `.conf` arrivals are logged, and [onWaiting]
     * is called between polls so the caller can show the time waited. Returns null
     * once [timeoutMs] has elapsed without a matching `.conf`.
     */
    suspend fun await(
        ctx: Context,
        deviceId: Int,
        requestedAtMs: Long,
        timeoutMs: Long = 240_000,
        pollMs: Long = POLL_MS,
        accept: (ConfDocument) -> Boolean = { true },
        onWaiting: suspend (waitedMs: Long) -> Unit = {},
    ): ConfDocument? {
        // The clock starts before the first delay, so FIRST_POLL_MS counts toward timeoutMs.
        val started = System.currentTimeMillis()
        val seen = mutableSetOf<String>()
        var polls = 0
        delay(FIRST_POLL_MS)
        while (true) {
            val expired = System.currentTimeMillis() - started >= timeoutMs
            // Checked before polling, so one final poll still runs after the deadline.
            polls++
            val pollStart = System.currentTimeMillis()
            val listed = try {
                Result.success(StatsRepository.recent(deviceId, ".conf"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val result = listed
                .onFailure { AppLog.w(LOG, "T-$deviceId poll $polls (${(System.currentTimeMillis() - started) / 1000} s): ${it.javaClass.simpleName}: ${it.message}") }
                .getOrDefault(emptyList())
            // Counts entries logged from one minute before the request on, e.g. a request at
            // 1_000_000 ms admits entries logged at 940_000 ms or later; names already rejected
            // are skipped.
            val fresh = result.filter { it.loggedAtMs >= requestedAtMs - 60_000 && it.name !in seen }
            logPoll(LOG, "T-$deviceId", polls, pollStart, started, "${result.size} .conf listed, ${fresh.size} since the request")
            for (entry in fresh) {
                // An entry that can't be read or parsed is not added to seen, so it is tried again
                // on the next poll.
                val document = document(ctx, deviceId, entry, quick = true) ?: continue
                val accepted = accept(document)
                AppLog.i(LOG, "T-$deviceId ${entry.name} (${document.cause ?: "legacy"}${document.request?.let { " $it" } ?: ""}${if (document.error != null) ", error" else ""}${if (document.refusals.isNotEmpty()) ", ${document.refusals.size} refusal(s)" else ""}) arrived ${(System.currentTimeMillis() - started) / 1000} s after the request, poll $polls${if (accepted) "" else " — not the answer awaited"}")
                if (accepted) return document
                // Only rejected entries are remembered, so accept is never asked twice about the
                // same name.
                seen += entry.name
            }
            if (expired) {
                AppLog.w(LOG, "T-$deviceId: no .conf within ${timeoutMs / 1000} s ($polls polls, the last one after the deadline)")
                return null
            }
            // Not reached after the final poll, so the caller gets no update once the deadline has
            // passed.
            onWaiting(System.currentTimeMillis() - started)
            delay(pollMs)
        }
    }
}
