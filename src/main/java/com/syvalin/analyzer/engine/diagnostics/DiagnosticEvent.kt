/*
 * Immutable record of one diagnostic occurrence, linking a DiagnosticCode to its source, stage,
 * timestamp, session, device, exception type, frames and breadcrumbs, with an optional
 * `nativeCode`.
 */
package com.syvalin.analyzer.engine.diagnostics

data class DiagnosticEvent(
    val id: String,
    val code: DiagnosticCode,
    val source: String,
    val stage: DiagnosticStage,
    val timestamp: Long,
    val session: String,
    val device: String,
    val exceptionType: String,
    val frames: List<String>,
    val breadcrumbs: List<String>,
    val nativeCode: Int? = null,
)
