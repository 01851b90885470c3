/*
 * Collects a startup run's sensor, interface and permission checks, absent names, elapsed time, an
 * optional error and warnings, each with a default value.
 */
package com.syvalin.analyzer.engine

data class StartupSnapshot(
    val sensors: List<StartupCheck> = emptyList(),
    val interfaces: List<StartupCheck> = emptyList(),
    val permissions: List<StartupCheck> = emptyList(),
    val absent: List<String> = emptyList(),
    val elapsedMs: Long = 0,
    val error: String? = null,
    val warnings: List<String> = emptyList(),
)
