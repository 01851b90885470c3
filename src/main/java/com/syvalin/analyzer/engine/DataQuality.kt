package com.syvalin.analyzer.engine

/**
 * Declaration order fixes the ordinals, so reordering changes comparisons and ordinal-based
 * storage.
 */
enum class DataQuality { UNKNOWN, GOOD, DEGRADED, INVALID, STALE }
