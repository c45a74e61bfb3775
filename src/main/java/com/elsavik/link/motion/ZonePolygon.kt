package com.elsavik.link.motion

import java.util.UUID

/**
 * One detection zone as drawn: its corners in order, what it watches and its name. The corners
 * are edited in place by the zone editor.
 */
class ZonePolygon(
    val id: String = UUID.randomUUID().toString(),
    val points: MutableList<ZonePoint>,
    /** When the zone is watched: one of the [WATCHED] values. */
    val watch: String = "all",
    /** Null when unnamed. */
    val name: String? = null,
) {
    /** Three corners or more: the outline encloses a region. */
    val isComplete: Boolean get() = points.size >= 3

    /** A copy with its own list of corners. */
    fun copyOf(): ZonePolygon = ZonePolygon(id, points.toMutableList(), watch, name)

    companion object {
        /** When a zone is watched, as (display, value); "all" is the default. */
        val WATCHED: List<Pair<String, String>> = listOf(
            "Day and night" to "all",
            "By day" to "day",
            "At night" to "night",
        )
    }
}
