package com.elsavik.link.stats

/** Matches every stats file but the daily ones. */
internal val notDaily: (StatsDocument) -> Boolean = { !it.isDaily }
