/*
 * Gathers every input of the report screen and, when invoked, returns a full-size Material surface
 * tinted graphite whose content is the report screen content fed all of those values. Nothing is
 * transformed on the way. The two mutable states are handed over by reference, so changes written
 * by the content reach every other holder of them.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.syvalin.analyzer.engine.Alert
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.graphite

// Full-screen graphite surface hosting the whole diagnostics report.
class DiagnosticsReportSurface(
    val reportTorId: String?,
    val devices: List<ObservedDevice>,
    val netState: NetworkInspectionState?,
    val conclusion: ReportConclusion,
    val readings: Map<String, SensorReading>,
    val deviceAlerts: List<Alert>,
    val deviceCritical: Int,
    val deviceHigh: Int,
    val context: Context,
    val missingReadings: List<SensorReading>,
    val scanStage: ScanStage,
    val observations: List<SensorReading>,
    val collector: Collector?,
    val onDevices: (() -> Unit)?,
    val reportTorLabel: String,
    val onBack: () -> Unit,
    val exportState: MutableState<ExportState>,
    val reportState: MutableState<DiagnosticsData>,
) { @Composable
 /**
  * As an expression body, this returns whatever Surface returns.
  */
 operator fun invoke() = Surface(Modifier.fillMaxSize(), color = graphite) {
    // Arguments are positional, so a swap compiles unnoticed between fields of the same type, such
    // as deviceCritical and deviceHigh or missingReadings and observations, and the screen then
    // shows the wrong data.
    DiagnosticsReportScreenContent(reportTorId, devices, netState, conclusion, readings, deviceAlerts, deviceCritical, deviceHigh, context, missingReadings, scanStage, observations, collector, onDevices, reportTorLabel, onBack, exportState, reportState)
}
 }
