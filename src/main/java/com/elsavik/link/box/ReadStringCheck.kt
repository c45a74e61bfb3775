/*
 * Takes each message string and does nothing with it.
 */
package com.elsavik.link.box

internal class ReadStringCheck : (String) -> Unit {
    override fun invoke(message: String) {}
}
