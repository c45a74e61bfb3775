package com.elsavik.link.fleet

import android.content.Context
import com.elsavik.link.stats.BoxHealth
import com.elsavik.link.stats.BoxIdentity
import com.elsavik.link.stats.MotionQuota
import com.elsavik.link.stats.ServiceLevel
import com.elsavik.link.stats.StatsDocument
import com.elsavik.link.stats.StatsRepository
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.runCatchingCancellable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide shelf state: the boxes, their photo strips and the identities
 * learned for them.
 */
object FleetStore {

    private const val LOG = "Fleet"

    /** Photos fetched per box for a strip. */
    private const val PHOTOS_PER_BOX = 12

    /** Daily .stats read back when looking for one that carries state. */
    private const val STATE_LOOKBACK = 8

    data class Snapshot(
        val boxes: List<FleetBox> = emptyList(),
        /** Photos per box id, newest first. */
        val photos: Map<Int, List<FleetPhoto>> = emptyMap(),
        val fetchedAt: Long = 0L,
        /** Identities already learned, keyed by box id — kept across fleet
         *  refreshes. */
        val identities: Map<Int, BoxIdentity> = emptyMap(),
        val refreshing: Boolean = false,
        val error: String? = null,
        /** The backend rejected the session. */
        val unauthorized: Boolean = false,
    ) {
        /**
         * Null when the id is not on the shelf. The first match wins.
         */
        fun box(id: Int): FleetBox? = boxes.firstOrNull { it.id == id }
    }

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state

    private val lock = Mutex()

    /**
     * fetchedAt starts at 0 and is set only by a successful refresh. The shelf therefore stays
     * stale until one succeeds, even after failed attempts.
     */
    fun isStale(maxAgeMs: Long = 60_000): Boolean =
        System.currentTimeMillis() - _state.value.fetchedAt > maxAgeMs

    // ── fleet refresh ─────────────────────────────────────────────────────────

    /**
     * Re-pull the shelf from the backend, then read .stats only for the boxes
     * the user starred.
     *
     * Single-flight: a refresh asked for while one is running returns at once.
     */
    suspend fun refresh(ctx: Context) {
        // tryLock never suspends: a second caller returns at once, without waiting for the running
        // refresh to finish, and reads its outcome from state later.
        if (!lock.tryLock()) {
            AppLog.d(LOG, "refresh asked while one runs — joining it")
            return
        }
        val started = System.currentTimeMillis()
        try {
            update { it.copy(refreshing = true, error = null, unauthorized = false) }
            val known = KnownBoxes.ids(ctx)
            val tracked = KnownBoxes.flagged(ctx).map { it.id }.toSet()
            val fetched = BackendApi.fleet(known)

            // Children resume in fetched order, so boxes keep the backend's order. Repository
            // failures are caught per box, but an exception thrown elsewhere in a child fails the
            // whole refresh.
            val boxes = coroutineScope {
                fetched.map { fb ->
                    async {
                        if (fb.id !in tracked) {
                            // Not starred: no .stats read, keep the identity
                            // already learned.
                            return@async fb.copy(
                                identity = _state.value.identities[fb.id],
                            )
                        }
                        // A failed read is logged and treated as no .stats. The box is still
                        // listed, with quota and verdict built from null.
                        val latest = runCatching { StatsRepository.latest(ctx, fb.id) }
                            .onFailure { AppLog.w(LOG, "${fb.tNumber} stats: ${it.javaClass.simpleName}: ${it.message}") }
                            .getOrNull()

                        // The daily range is only fetched when the latest
                        // .stats carries no state.
                        val daily = latest?.takeIf { !it.carriesState }?.let {
                            runCatching { StatsRepository.history(ctx, fb.id, STATE_LOOKBACK) }
                                .onFailure { AppLog.w(LOG, "${fb.tNumber} daily: ${it.javaClass.simpleName}: ${it.message}") }
                                .getOrDefault(emptyList())
                                .firstOrNull { day -> day.carriesState }
                        }
                        // If latest is null there is no state document. If latest lacks state, the
                        // newest state-bearing daily within STATE_LOOKBACK is used, which may also
                        // be null.
                        val stateDoc = if (latest == null || latest.carriesState) latest else daily
                        val diagnosis = stateDoc?.let { BoxHealth.diagnose(it) }

                        // Only a daily document is passed as the stable one.
                        val stable = stateDoc?.takeIf { it.isDaily }

                        val verdict = ServiceLevel.assess(
                            latest,
                            stable,
                            fb.lastPhoto?.takenAt ?: 0L,
                            diagnosis,
                        )
                        // When latest carries state, stateDoc is the same document and appears
                        // twice in this list.
                        val identity = BoxIdentity.of(listOfNotNull(latest, stateDoc))
                            ?: _state.value.identities[fb.id]

                        fb.copy(
                            quota = MotionQuota.of(latest),
                            service = verdict,
                            health = diagnosis,
                            identity = identity,
                        )
                    }
                }.map { it.await() }
            }

            KnownBoxes.updateCache(ctx, boxes)
            // A fresh Snapshot clears refreshing, error and unauthorized in one step. Photos and
            // identities are carried over. A box's new identity replaces the old entry, and ids
            // missing from this pull keep theirs.
            update { s ->
                Snapshot(
                    boxes = boxes,
                    photos = s.photos,
                    fetchedAt = System.currentTimeMillis(),
                    identities = s.identities + boxes.mapNotNull { fb -> fb.identity?.let { fb.id to it } },
                )
            }
            AppLog.i(
                LOG,
                "shelf refreshed in ${AppLog.elapsed(System.currentTimeMillis() - started)}: " +
                    "${boxes.size} box(es), ${tracked.size} starred, ${boxes.count { it.service?.isFault == true }} in fault",
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller and is not recorded as an error. The
            // finally block still clears refreshing and unlocks.
            throw e
        } catch (e: BackendApi.Unauthorized) {
            AppLog.w(LOG, "shelf refresh: session rejected")
            update { it.copy(refreshing = false, unauthorized = true) }
        } catch (e: Exception) {
            AppLog.w(LOG, "shelf refresh failed: ${e.javaClass.simpleName}: ${e.message}")
            update { it.copy(refreshing = false, error = e.message ?: e.javaClass.simpleName) }
        } finally {
            // A cancelled refresh must not leave the shelf spinning.
            update { it.copy(refreshing = false) }
            // Reached only after tryLock succeeded, so this coroutine always holds the lock here.
            lock.unlock()
        }
    }

    // ── photos ────────────────────────────────────────────────────────────────

    /** What we already know about `id`'s photos without touching the network:
     *  the strip fetched this session, else the cached strip, else the box's
     *  last photo. Empty when none of these is known. */
    fun knownStrip(ctx: Context, id: Int): List<FleetPhoto> =
        _state.value.photos[id]?.takeIf { it.isNotEmpty() }
            ?: PhotoCache.strip(ctx, id).takeIf { it.isNotEmpty() }
            ?: _state.value.box(id)?.lastPhoto?.let { listOf(it) }
            ?: emptyList()

    /**
     * The newest photos for `id`, also feeding the cache. Falls back to the
     * known strip when the fetch fails or comes back empty.
     */
    suspend fun strip(ctx: Context, id: Int): List<FleetPhoto> {
        val fresh = runCatchingCancellable { BackendApi.photos(id, PHOTOS_PER_BOX) }
            .onFailure { AppLog.w(LOG, "T-$id photos: ${it.javaClass.simpleName} — showing the known strip") }
            .getOrNull()
        // An empty or failed fetch never overwrites the cache or this session's strip.
        if (fresh.isNullOrEmpty()) return knownStrip(ctx, id)
        PhotoCache.rememberStrip(ctx, id, fresh)
        update { it.copy(photos = it.photos + (id to fresh)) }
        // fresh is non-empty here, so first() cannot throw.
        AppLog.d(LOG, "T-$id strip: ${fresh.size} photo(s), newest ${Ago.dateTime(fresh.first().takenAt)}")
        return fresh
    }

    /**
     * Identity for `id` from its .stats files, falling back to the identity
     * already known. Null when nothing can be said.
     */
    suspend fun identity(ctx: Context, id: Int): BoxIdentity? {
        val docs = runCatching {
            // One .stats is enough when it yields a complete identity; else
            // read the range.
            val latest = StatsRepository.latest(ctx, id)?.let(::listOf).orEmpty()
            if (BoxIdentity.of(latest)?.isComplete == true) latest
            else StatsRepository.history(ctx, id, STATE_LOOKBACK)
        }
            .onFailure {
                // runCatching also catches cancellation, so it is rethrown here rather than turned
                // into a fallback.
                if (it is CancellationException) throw it
                AppLog.w(LOG, "T-$id identity: ${it.javaClass.simpleName}: ${it.message}")
            }
            .getOrNull() ?: return _state.value.identities[id]
        // No identity from the documents leaves state untouched.
        val identity = BoxIdentity.of(docs) ?: return _state.value.identities[id]
        update { s ->
            s.copy(
                identities = s.identities + (id to identity),
                boxes = s.boxes.map { if (it.id == id) it.copy(identity = identity) else it },
            )
        }
        AppLog.d(LOG, "T-$id identity from ${docs.size} .stats: ${identity.label}")
        return identity
    }

    /**
     * Refines `id`'s identity from one opened .stats document and applies it
     * to the shelf.
     */
    fun noteIdentity(id: Int, doc: com.elsavik.link.stats.StatsDocument) {
        val known = _state.value.identities[id]
            ?: _state.value.boxes.firstOrNull { it.id == id }?.identity
        // A file that yields no identity changes nothing.
        val fresh = BoxIdentity.of(listOf(doc)) ?: return
        // Keep everything the old identity knew, then let the file refine it.
        val identity = BoxIdentity(
            product = fresh.product ?: known?.product,
            coreFirmware = fresh.coreFirmware ?: known?.coreFirmware,
            pwbeFirmware = fresh.pwbeFirmware ?: known?.pwbeFirmware,
            // The file's version is taken only when it also names the core
            // firmware.
            boxVersion = if (fresh.coreFirmware != null) fresh.boxVersion
                else known?.boxVersion,
        )
        update { s ->
            s.copy(
                identities = s.identities + (id to identity),
                boxes = s.boxes.map { if (it.id == id) it.copy(identity = identity) else it },
            )
        }
        AppLog.i(LOG, "T-$id now known as ${identity.label}")
    }

    /** Drops `id`'s row and photos from the shelf. */
    fun forget(id: Int) = update { s ->
        s.copy(
            boxes = s.boxes.filterNot { it.id == id },
            photos = s.photos - id,
        )
    }

    /** Resets the shelf to an empty snapshot. */
    fun clear() {
        // Also drops the learned identities, which forget keeps.
        _state.value = Snapshot()
    }

    private inline fun update(transform: (Snapshot) -> Snapshot) {
        _state.update(transform)
    }
}
