/*
 * Holds the report's title, meaning and action texts plus an attention flag.
 */
package com.syvalin.analyzer.engine

data class ReportConclusion(
    val title: String,
    val meaning: String,
    val action: String,
    val needsAttention: Boolean
)
