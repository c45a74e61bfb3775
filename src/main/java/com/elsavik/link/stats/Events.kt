/*
 * Error and warning totals, either nullable, plus a non-null list of event groups.
 */
package com.elsavik.link.stats

data class Events(val errorCount: Int?, val warnCount: Int?, val top: List<EventGroup>)
