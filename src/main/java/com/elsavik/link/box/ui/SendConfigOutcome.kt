package com.elsavik.link.box.ui

import com.elsavik.link.boxlink.BoxApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Coroutine body that writes one config key over the link. */
private fun sendConfigOutcome(api: BoxApi, key: String, value: String): suspend CoroutineScope.() -> JSONObject =
    { api.setConfig(key, value) }
