package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument

/** The document that answers [request], is refused, or already shows the whole
 * delta, expected crontab included. Holds the request id, the delta, the expected crontab (or
 * null), compared against [BoxConfClient.managed].
 */
private class AllRequestMatch(
    private val request: String?,
    private val delta: Map<String, String>,
    private val expected: Set<String>?,
) : (ConfDocument) -> Boolean {
    /**
     * Unlike FirstRequestMatch, a zones reset alone does not match. A null expected skips the
     * crontab check; otherwise the managed set must equal it, in any order.
     */
    override fun invoke(it: ConfDocument): Boolean =
        it.request == request
            || it.refused != null
            || (BoxConfClient.missing(it, delta).isEmpty()
            && (expected == null || BoxConfClient.managed(it) == expected))
}
