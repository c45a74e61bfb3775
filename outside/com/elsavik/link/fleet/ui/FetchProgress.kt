package com.elsavik.link.fleet.ui

import java.util.Locale

// Shows the download progress of the full-resolution photo in the status text.
internal fun PhotoViewActivity.showFetchProgress(received: Long, total: Long) {
    // A total of -1 means the length is unknown. Example: 3 MiB of 6 MiB shows "50% · 6.0 MB".
    // Locale.US forces a dot as the decimal separator.
    binding.cause.text = if (total > 0) {
        "Full resolution… ${received * 100 / total}% · ${"%.1f".format(Locale.US, total / 1048576.0)} MB"
    } else {
        "Full resolution… ${received / 1024} KB"
    }
}
