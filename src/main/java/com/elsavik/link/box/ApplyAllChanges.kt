package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi

/** One `setConfig` call per key of the delta, like [applyChanges].
 */
internal suspend fun applyAllChanges(delta: Map<String, String>, api: BoxApi) {
    // An empty delta sends nothing; a failing call stops the keys after it.
    for ((key, value) in delta) api.setConfig(key, value)
}
