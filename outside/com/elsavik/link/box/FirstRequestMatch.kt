package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument

/** The document that answers [request], is refused, resets the zones, or already shows the whole delta.
 * Holds the request id, the delta. */
private class FirstRequestMatch(
    private val request: String?,
    private val delta: Map<String, String>,
) : (ConfDocument) -> Boolean {
    /**
     * Any one condition matches. A refused document matches even if it lacks the delta, and a null
     * request matches a null request.
     */
    override fun invoke(it: ConfDocument): Boolean =
        it.request == request
            || it.refused != null
            || it.zonesReset
            || BoxConfClient.missing(it, delta).isEmpty()
}
