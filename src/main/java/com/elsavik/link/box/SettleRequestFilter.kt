/*
 * Passes only conf documents whose request equals the given one, so a null request fails.
 */
package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument

internal class SettleRequestFilter(private val request: String) : (ConfDocument) -> Boolean {
    override fun invoke(conf: ConfDocument): Boolean = conf.request == request
}
