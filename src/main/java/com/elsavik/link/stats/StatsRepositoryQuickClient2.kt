package com.elsavik.link.stats

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Short-timeout variant of [client]. */
val quickClient: OkHttpClient by lazy {
  // newBuilder keeps the base client's DNS, tracing, pool and dispatcher.
  client.newBuilder()
    .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build()
}
