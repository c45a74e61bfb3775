package com.elsavik.link.box

import com.elsavik.link.stats.ConfDocument

/** Whether a document without a zones reset is [BoxConfClient.unexplained] against the delta.
 * Holds the delta. */
private class UnexplainedDocumentFilter(private val delta: Map<String, String>) : (ConfDocument) -> Boolean {
    /**
     * A zones reset always counts as explained; other documents are checked with no expected
     * crontab.
     */
    override fun invoke(it: ConfDocument): Boolean =
        !it.zonesReset && BoxConfClient.unexplained(it, delta, null)
}
