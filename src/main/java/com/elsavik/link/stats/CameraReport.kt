/*
 * Holds one camera's id, state, availability and last-use value, each nullable.
 */
package com.elsavik.link.stats

data class CameraReport(val id: String?, val state: String?, val available: Boolean?, val lastUsed: String?)
