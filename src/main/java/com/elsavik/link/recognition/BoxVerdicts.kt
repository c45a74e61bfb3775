package com.elsavik.link.recognition

import android.content.Context
import android.util.LruCache

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.fleet.PhotoEvent
import com.elsavik.link.util.AppLog

import java.io.File
import java.util.HashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Reads the recognition the box already decided from a photo's metadata and keeps it,
 * in memory and on disk. Photos without a recognition block are remembered too.
 *
 * The bounding box goes with the verdict.
 */
object BoxVerdicts {
    private const val LOG = "Recognition"

    /**
     * LruCache locks itself; the HashSet below is only touched under `synchronized(without)`.
     */
    private val memory = LruCache<String, Recognition>(4096)
    private val without = HashSet<String>()       // hashes confirmed to have no box block

    /** A photo's metadata. */
    interface Source { suspend fun metadata(photo: FleetPhoto): ByteArray }

    /** Reads the bytes from the CDN, with an in-memory cache in front. */
    object CdnSource : Source {
        override suspend fun metadata(photo: FleetPhoto) = withContext(Dispatchers.IO) {
            metadataCache.get(photo.hash) ?: PhotoCdn.metadata(photo).also { metadataCache.put(photo.hash, it) }
        }
    }

    private val metadataCache = LruCache<String, ByteArray>(24)

    /** Offline: memory or disk. A stale or foreign file on disk is deleted. */
    fun cached(context: Context, hash: String): Recognition? {
        memory.get(hash)?.let { return it }
        return runCatching {
            val f = file(context, hash)
            if (!f.exists()) return@runCatching null
            val json = JSONObject(f.readText())
            // A file is kept only if it came from the box and has format version 5 or later;
            // otherwise it is deleted and the photo reads as uncached.
            Recognition.fromJson(json).takeIf { it.source == "box" && json.optInt("v") >= Recognition.CACHE_VERSION }
                ?.also { memory.put(hash, it) }
                ?: run { f.delete(); null }
        }.getOrNull()
    }

    /** Does this photo definitively have no box block? */
    fun hasNone(hash: String): Boolean = synchronized(without) { hash in without }
    /**
     * A disk marker counts only when it holds exactly 5, the value `of` writes; a hit is then kept
     * in memory.
     */
    fun hasNone(context: Context, hash: String): Boolean {
        if (hasNone(hash)) return true
        return runCatching {
            val f = noneFile(context, hash)
            (f.exists() && f.readText().trim().toIntOrNull() == 5)
                .also { if (it) synchronized(without) { without.add(hash) } }
        }.getOrDefault(false)
    }

    /**
     * Reads the block from the [event] already in hand and remembers it. Without a block,
     * the photo is marked as having none.
     */
    fun of(context: Context, photo: FleetPhoto, event: PhotoEvent?): Recognition? {
        cached(context, photo.hash)?.let { return it }
        val block = event?.motion?.optJSONObject("recognition")
        val r = block?.let { Recognition.fromBox(photo.hash, it, photo.width, photo.height) }

        // No event, no recognition block, or a block `fromBox` rejects all mark the photo as
        // having none.
        if (r == null) {
            synchronized(without) { without.add(photo.hash) }
            // A failed write is ignored; the in-memory set still answers for this process.
            runCatching { noneFile(context, photo.hash).writeText("5") }
            return null
        }
        memory.put(photo.hash, r)
        runCatching { file(context, photo.hash).writeText(r.toJson().toString()) }
        AppLog.i(LOG, "photo ${photo.hash.take(8)} T-${photo.deviceId}: ${r.caption} · decided by the box (${r.reason}, transmit=${r.transmit})")
        return r
    }

    /** Reads a photo's metadata from [source] and decides, unless a verdict is already cached. */
    suspend fun read(context: Context, photo: FleetPhoto, source: Source = CdnSource): Recognition? {
        // A cached verdict skips the CDN read entirely; `of` checks again for callers that come
        // straight to it.
        cached(context, photo.hash)?.let { return it }
        val jpeg = source.metadata(photo)
        return of(context, photo, PhotoEvent.fromJpeg(jpeg))
    }

    private fun file(context: Context, hash: String): File {
        val dir = File(context.cacheDir, "recognition").apply { mkdirs() }
        return File(dir, "$hash.json")
    }
    private fun noneFile(context: Context, hash: String): File {
        val dir = File(context.cacheDir, "recognition").apply { mkdirs() }
        return File(dir, "$hash.none")
    }
}
