package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi

/** One `setConfig` call per changed key. */
internal suspend fun applyChanges(changes: Map<String, String>, api: BoxApi) {
    // The calls run one after another in map order; a throw leaves later keys unsent.
    for ((key, value) in changes) api.setConfig(key, value)
}
