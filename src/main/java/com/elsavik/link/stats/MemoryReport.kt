package com.elsavik.link.stats

/** Memory telemetry. */
data class MemoryReport(val state: String?, val totalRamMb: Int?, val availRamMb: Int?, val lowMemory: Boolean?)
