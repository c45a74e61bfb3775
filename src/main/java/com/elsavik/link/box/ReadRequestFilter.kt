/*
 * Passes a conf document when its request is null or equals the given request.
 */
package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument

internal class ReadRequestFilter(private val request: String) : (ConfDocument) -> Boolean {
    override fun invoke(conf: ConfDocument): Boolean =
        conf.request == null || conf.request == request
}
