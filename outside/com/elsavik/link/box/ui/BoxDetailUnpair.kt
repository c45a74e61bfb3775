package com.elsavik.link.box.ui

import com.elsavik.link.boxlink.BoxSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unpairAndRender(activity: BoxDetailActivity) {
    // The disconnect runs on the IO dispatcher; renderWindow runs afterwards, back on the caller's
    // context.
    withContext(Dispatchers.IO) { BoxSession.disconnect() }
    activity.renderWindow()
}
