package com.elsavik.link.fleet.ui

// Shows the download progress of the event record in the status text.
internal fun PhotoViewActivity.showRecordProgress(received: Long, total: Long) {
    // A total of -1 (unknown length) shows kilobytes instead of a percentage.
    binding.cause.text = if (total > 0) {
        "Event record… ${received * 100 / total}%"
    } else {
        "Event record… ${received / 1024} KB"
    }
}
