package com.elsavik.link.stats

import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.traced
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Download client: resilient DNS, traced calls. */
val client: OkHttpClient by lazy {
  // Built on first use; quickClient derives from this, inheriting its DNS and tracing.
  OkHttpClient.Builder().dns(ResilientDns).traced()
    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
}
