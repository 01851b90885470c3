/*
 * Carries one diagnostics report: status texts, per-permission lines, and a count, total and
 * progress for three areas.
 */
package com.syvalin.analyzer.ui

/**
 * DiagnosticsReport.collect fills each progress as count divided by total, which keeps it between
 * 0 and 1.
 */
data class DiagnosticsData(
    val launch: String,
    val build: String,
    val permissions: List<PermissionLine>,
    val hardware: String,
    val calibration: String,
    val permissionProgress: Float,
    val permissionGranted: Int,
    val permissionTotal: Int,
    val hardwareProgress: Float,
    val hardwareReady: Int,
    val hardwareTotal: Int,
    val calibrationProgress: Float,
    val calibratedChannels: Int,
    val calibrationTotal: Int,
)
