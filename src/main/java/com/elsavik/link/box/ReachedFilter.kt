package com.elsavik.link.box

import com.elsavik.link.stats.StatsDocument

/**
 * Whether the installed version of [part] has reached [target]. An unknown installed version
 * counts as not reached.
 */
internal class ReachedFilter(private val part: BoxFirmware.Part, private val target: String) : (StatsDocument) -> Boolean {
    /**
     * Counts as reached when compare returns zero or more, so a zero result passes.
     */
    override fun invoke(doc: StatsDocument): Boolean =
        BoxFirmware.installed(doc, part)?.let { BoxFirmware.compare(it, target) >= 0 } ?: false
}
