package com.elsavik.link.fleet.ui

import com.elsavik.link.recognition.EventRecord

// Parses the event record from the photo bytes; a failure is kept inside the Result.
fun recordFromBytes(bytes: ByteArray): Result<EventRecord> = runCatching {
    // runCatching catches any Throwable, including errors, and returns it as a failure.
    EventRecord.fromPhoto(bytes)
}
