package com.elsavik.link.stats

import com.elsavik.link.stats.StatsRepository.Entry

/** Keeps every entry. */
internal val kept = { _: Entry -> true }
