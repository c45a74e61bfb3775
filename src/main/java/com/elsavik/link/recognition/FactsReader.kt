/*
 * Reads facts for photos in the background, at most six at once, from an insertion-ordered queue
 * keyed by photo hash. `enqueue` adds photos and starts worker coroutines. Each worker takes
 * photos from the front through `next` until the queue is empty, then counts a success or failure
 * and calls `onRead`. `prioritize` reorders the waiting photos, and `reset` cancels the workers
 * and clears all state.
 */
package com.elsavik.link.recognition

import android.content.Context

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.util.AppLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reads facts from queued photos in the background, with up to [PARALLEL] workers at a time,
 * and reports each photo through [onRead] once it has been handled.
 */
class FactsReader(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onRead: (FleetPhoto) -> Unit,
) {
    private val pending = LinkedHashMap<String, FleetPhoto>()
    /**
     * Hashes queued since the last reset, so a photo is never queued twice, even after its read
     * has finished.
     */
    private val queuedOnce = HashSet<String>()
    private val workers = ArrayList<Job>()
    var failed = 0
        private set
    var read = 0
        private set
    var queued = 0
        private set

    val busy: Boolean get() = synchronized(pending) { pending.isNotEmpty() } || workers.any { it.isActive }

    fun enqueue(photos: List<FleetPhoto>) {
        synchronized(pending) {
            for (p in photos) {
                // A photo is queued only when `PhotoFacts.known` returns null.
                if (p.hash !in queuedOnce && PhotoFacts.known(ctx, p) == null) {
                    queuedOnce += p.hash
                    pending[p.hash] = p
                    queued++
                }
            }
        }
        start()
    }

    /** Move these to the front of the queue. */
    fun prioritize(photos: List<FleetPhoto>) {
        synchronized(pending) {
            // Hashes that are no longer pending are dropped here, and the list's order is kept.
            val front = photos.mapNotNull { pending.remove(it.hash) }
            if (front.isEmpty()) return
            val rest = pending.values.toList()
            // Re-putting an existing key would not move it in a LinkedHashMap, so the map is
            // emptied and refilled in the new order.
            pending.clear()
            (front + rest).forEach { pending[it.hash] = it }
        }
    }

    fun reset() {
        synchronized(pending) { pending.clear(); queuedOnce.clear() }
        workers.forEach { it.cancel(CancellationException("reader reset")) }
        workers.clear()
        queued = 0; read = 0; failed = 0
    }

    private fun next(): FleetPhoto? = synchronized(pending) {
        val first = pending.entries.firstOrNull() ?: return null
        pending.remove(first.key)
        first.value
    }

    private fun start() {
        workers.removeAll { !it.isActive }
        // With 3 pending and 1 active worker, two more are launched: 2 < 3 adds one, and at 3 vs 3
        // the loop stops.
        while (workers.size < PARALLEL && synchronized(pending) { pending.size } > workers.size) {
            workers += scope.launch {
                while (true) {
                    // The worker ends when the queue is empty; a later `enqueue` starts new ones.
                    val photo = next() ?: break
                    try {
                        PhotoFacts.read(ctx, photo)
                        read++
                    } catch (e: CancellationException) {
                        // Cancellation ends the worker without counting a failure or calling
                        // `onRead`.
                        throw e
                    } catch (e: Exception) {
                        // Count the failure; the photo is still reported below.
                        failed++
                        AppLog.d(LOG, "photo ${photo.hash.take(8)} unreadable: " +
                                "${e.javaClass.simpleName}: ${e.message}")
                    }
                    onRead(photo)
                }
            }
        }
    }

    companion object {
        private const val LOG = "Recognition"
        const val PARALLEL = 6
    }
}
