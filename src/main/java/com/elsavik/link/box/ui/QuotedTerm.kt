package com.elsavik.link.box.ui

internal object QuotedTerm : (String) -> CharSequence {

    /**
     * The term is not escaped; "abc" becomes “abc”, and any quotes inside it are kept.
     */
    override fun invoke(term: String): CharSequence = "“$term”"
}
