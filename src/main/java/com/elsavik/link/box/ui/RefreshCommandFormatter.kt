package com.elsavik.link.box.ui

internal object RefreshCommandFormatter : (List<String>) -> String {

    /**
     * ["a", "b"] gives “a” + “b”; an empty list gives an empty string.
     */
    override fun invoke(labels: List<String>): String = labels.joinToString(" + ", transform = QuotedTerm)
}
