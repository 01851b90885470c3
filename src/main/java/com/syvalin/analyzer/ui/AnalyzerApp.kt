/*
 * Connects the collector to the dashboard body. The collector's readings and verdict flows become
 * Compose State objects here. Those States, rather than their values, are passed down, so only the
 * code that reads them recomposes on a new value. Every scan parameter and callback is passed
 * through inside AnalyzerTheme, some under the body's own names.
 */
package com.syvalin.analyzer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorProbe
import com.syvalin.analyzer.jammer.JammerEngine
import com.syvalin.analyzer.ui.theme.AnalyzerTheme

/**
 * The SCAN screen (dashboard). Its body is [AnalyzerAppSurface]; the readings and the verdict
 * come from [collector].
 */
@Composable
fun AnalyzerApp(
    collector: Collector,
    running: Boolean,
    scanStartedAtMs: Long?,
    scanStage: ScanStage,
    calibrationMessage: String?,
    calibrationStartedAtMs: Long,
    onStart: () -> Unit,
    onStop: () -> Unit,
    singleSensorId: String?,
    torOptions: List<ScanTorOption>,
    onStartSingle: (String) -> Unit,
    onStopSingle: (() -> Unit)?,
    onOpenSettings: () -> Unit,
    onOpenInventory: () -> Unit,
    onOpenStartupCheck: () -> Unit,
    onOpenReport: () -> Unit,
    onOpenNetworkInspection: () -> Unit,
    onOpenRadioDevices: () -> Unit,
    detectedTory: List<SensorProbe.TorInfo>,
    jammer: JammerEngine? = null,
) {
    // collectAsState starts from the flow's current value and updates on each new emission while
    // this composable stays composed.
    val readingsState = collector.readings.collectAsState()
    val verdictState = collector.verdict.collectAsState()
    AnalyzerTheme {
        // Arguments are renamed on the way, for example onOpenReport becomes onReport and
        // onStopSingle becomes onStopTor. The value that AnalyzerAppSurface(...) returns is then
        // called with the trailing (), and that call draws the dashboard.
        AnalyzerAppSurface(
            running = running,
            singleSensorId = singleSensorId,
            torOptions = torOptions,
            onStopTor = onStopSingle,
            onStop = onStop,
            scanStage = scanStage,
            readingsState = readingsState,
            scanStartedAtMs = scanStartedAtMs,
            calibrationMessage = calibrationMessage,
            onStart = onStart,
            onReport = onOpenReport,
            calibrationStartedAtMs = calibrationStartedAtMs,
            onScanTor = onStartSingle,
            onDevices = onOpenRadioDevices,
            onNetwork = onOpenNetworkInspection,
            torDetection = detectedTory,
            verdictState = verdictState,
            collector = collector,
            onSettings = onOpenSettings,
            onInventory = onOpenInventory,
            onStartupCheck = onOpenStartupCheck,
            jammer = jammer,
        )()
    }
}
