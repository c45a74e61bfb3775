package com.elsavik.link.box

import org.json.JSONObject

/** One `"key":value` member of a canonical JSONObject. Holds the object. */
private class CanonicalObjectEntry(private val value: Any) : (String) -> CharSequence {
    /**
     * Only the value goes back through canonical, so nested values recurse; the key is quoted as
     * given.
     */
    override fun invoke(k: String): CharSequence = "\"$k\":${BoxConfClient.canonical((value as JSONObject).opt(k))}"
}
