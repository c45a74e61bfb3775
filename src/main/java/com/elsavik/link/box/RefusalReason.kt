/*
 * Turns a ConfRefusal into its reason text, as a function object.
 */
package com.elsavik.link.box

import com.elsavik.link.stats.ConfRefusal

/** Extracts a refusal's reason. */
private object RefusalReason : (ConfRefusal) -> CharSequence {
    override fun invoke(it: ConfRefusal): CharSequence = it.reason
}
