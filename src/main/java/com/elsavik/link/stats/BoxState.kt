/*
 * Holds a box's state, mode and sub-mode, each nullable.
 */
package com.elsavik.link.stats

data class BoxState(val state: String?, val mode: String?, val subMode: String?)
