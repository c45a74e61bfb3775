package com.elsavik.link.util

/**
 * [url], a server address that the code names, with its scheme, host and port replaced by the
 * base that the JVM system property [setting] gives, when it gives one (e.g. `link.backend` =
 * `http://127.0.0.1:8080`), so that a run or a test can point the app at a server on this machine.
 */
fun endpoint(setting: String, url: String): String {
    val base = System.getProperty(setting) ?: return url
    val rest = url.substringAfter("://")
    return base.trimEnd('/') + rest.substring(rest.indexOf('/').takeIf { it >= 0 } ?: rest.length)
}
