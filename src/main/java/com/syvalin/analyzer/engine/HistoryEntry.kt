package com.syvalin.analyzer.engine

/** Jeden wpis historii skanów. */
data class HistoryEntry(val timestamp: Long, val level: VerdictLevel, val score: Int, val summary: String)
