package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto

/**
 * Warms the metadata cache for a neighbouring photo. Failures are ignored.
 */
private suspend fun prefetchMetadata(photo: FleetPhoto) {
    // The returned metadata is discarded; only the cached copy is wanted.
    runCatching { PhotoViewActivity.metadata(photo) }
}
