/*
 * Groups a count, a size in megabytes and an oldest value, all nullable.
 */
package com.elsavik.link.stats

data class PendingStock(val count: Int?, val sizeMb: Double?, val oldest: String?)
