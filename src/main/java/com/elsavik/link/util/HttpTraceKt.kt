@file:JvmName("HttpTraceKt")

package com.elsavik.link.util

import okhttp3.OkHttpClient

/** Attaches [HttpTrace] to this client builder. */
internal fun OkHttpClient.Builder.traced(): OkHttpClient.Builder =
  eventListenerFactory(HttpTrace)
