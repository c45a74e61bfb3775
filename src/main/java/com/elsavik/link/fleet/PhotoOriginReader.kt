package com.elsavik.link.fleet

import android.util.LruCache
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Fills a photo's metadata line with its origin label. The label is read lazily
 * from the photo's metadata, at most three reads at a time, and kept in a small cache.
 */
object PhotoOriginReader {

    /**
     * Caches up to 500 labels, keyed by photo hash.
     */
    private val cache = LruCache<String, String>(500)
    private val permits = Semaphore(3)

    fun bind(view: TextView, photo: FleetPhoto, prefix: String) {
        // The tag marks which photo this recycled view shows now, so stale results are dropped.
        view.tag = photo.hash
        val cached = cache.get(photo.hash)
            ?: photo.originLabel.takeIf { it != "Origin to check" }
        view.text = "$prefix · ${cached ?: "Reading origin…"}"
        if (cached != null) return

        // Deferred so the view can reach its lifecycle owner; skipped if rebound meanwhile.
        view.post {
            if (view.tag != photo.hash) return@post
            val owner = view.findViewTreeLifecycleOwner() ?: return@post
            owner.lifecycleScope.launch {
                val label = withContext(Dispatchers.IO) {
                    // Cache re-checked under the permit, since another bind may have filled it
                    // while waiting.
                    permits.withPermit {
                        // Failed reads are not cached, so they are retried on the next bind.
                        cache.get(photo.hash) ?: runCatching {
                            // A missing event caches "Unknown origin"; only thrown errors give
                            // "Origin unavailable".
                            PhotoEvent.fromJpeg(PhotoCdn.metadata(photo))?.label
                                ?: "Unknown origin"
                        }.getOrNull()
                            ?.also { cache.put(photo.hash, it) }
                            ?: "Origin unavailable"
                    }
                }
                if (view.tag == photo.hash) view.text = "$prefix · $label"
            }
        }
    }
}
