package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument

/** Whether a document is [BoxConfClient.unexplained] against the delta and [expected].
 * Holds the delta and [expected]. */
private class UnexplainedWithExpected(
    private val delta: Map<String, String>,
    private val expected: Set<String>?,
) : (ConfDocument) -> Boolean {
    /**
     * Unlike UnexplainedDocumentFilter, zones resets are not exempt, and expected is passed on
     * even when null.
     */
    override fun invoke(it: ConfDocument): Boolean =
        BoxConfClient.unexplained(it, delta, expected)
}
