package com.elsavik.link.box

import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.util.AppLog

/** Logs the timing of each received SMS, fetched from the backend, against [answeredAt]. */
internal suspend fun BoxConfClient.logSmsTiming(sms: List<Pair<String, Long>>, answeredAt: Long?) {
    // One backend fetch per SMS, each awaited in turn; an empty list logs nothing.
    for ((uuid, atMs) in sms)
        // A null answeredAt is passed on to describe unchanged.
        AppLog.i(
            "Conf",
            "T-$deviceId " + SmsTiming.describe(uuid, atMs, BackendApi.sms(uuid), answeredAt),
        )
}
