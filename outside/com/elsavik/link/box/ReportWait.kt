package com.elsavik.link.box

/** The wait's progress line, with the device id and the elapsed seconds. */
internal suspend fun reportWait(elapsed: Long, client: BoxConfClient, progress: (String) -> Unit) {
    // Integer division truncates, so an elapsed of 2999 shows as 2 s.
    progress("Request sent · waiting for the conf from T-${client.deviceId} (${elapsed / 1000} s)…")
}
