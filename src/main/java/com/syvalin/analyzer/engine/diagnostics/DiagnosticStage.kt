/*
 * Stages recorded in breadcrumbs and on each event, persisted by name.
 */
package com.syvalin.analyzer.engine.diagnostics

enum class DiagnosticStage { STARTUP, IDLE, CALIBRATION, READY, SCAN, STOP, REPORT, BENCHMARK }
