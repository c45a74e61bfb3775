package com.elsavik.link.stats

/** Matches any stats file. */
internal val anyStats: (StatsDocument) -> Boolean = { true }
