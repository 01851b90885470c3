/*
 * Holds one check's result: state, detail text, sample count, optional action and the time of its
 * last sample.
 */
package com.syvalin.analyzer.engine

data class StartupCheck(
    val id: String,
    val label: String,
    val state: StartupCheckPolicy.State,
    val detail: String,
    val samples: Int = 0,
    val action: String? = null,
    val lastSampleAtMs: Long? = null,
)
