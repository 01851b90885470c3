/*
 * Draws the analyzer's main screen as a composable function object whose constructor takes scan
 * flags, stage, timestamps, reading and verdict holders, and callbacks from the caller. On each
 * composition it picks one of two layouts. A running single-sensor scan gets a fullscreen radar.
 * Otherwise a keyed scrolling list of cards is shown, with several cards present only while
 * running or in certain stages, and a footer pinned below the list during a scan. One countdown
 * from rememberScanRemaining is computed once per composition and shared by the scan card and that
 * footer, so both show the same remaining time.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorProbe
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.Verdict
import com.syvalin.analyzer.jammer.JammerEngine
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.surfaceHigh

internal class AnalyzerAppSurface(
    private val running: Boolean,
    private val singleSensorId: String?,
    private val torOptions: List<ScanTorOption>,
    private val onStopTor: (() -> Unit)?,
    private val onStop: () -> Unit,
    private val scanStage: ScanStage,
    private val readingsState: State<Map<String, SensorReading>>,
    private val scanStartedAtMs: Long?,
    private val calibrationMessage: String?,
    private val onStart: () -> Unit,
    private val onReport: () -> Unit,
    private val calibrationStartedAtMs: Long,
    private val onScanTor: (String) -> Unit,
    private val onDevices: () -> Unit,
    private val onNetwork: () -> Unit,
    private val torDetection: List<SensorProbe.TorInfo>,
    private val verdictState: State<Verdict>,
    private val collector: Collector,
    private val onSettings: () -> Unit,
    private val onInventory: () -> Unit,
    private val onStartupCheck: (() -> Unit)? = null,
    private val jammer: JammerEngine? = null,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = graphite,
        ) {
            // A single-sensor scan takes over the whole screen with its radar.
            if (running && singleSensorId != null) {
                // Reading State.value during composition subscribes this branch to reading
                // updates, so the radar redraws as readings arrive.
                val displayReadings = readingsState.value
                // If no option's id matches, the title falls back to the raw id. For example, id
                // "s1" with no matching option shows "s1".
                val torTitle =
                    torOptions.find { it.id == singleSensorId }?.label
                        ?: singleSensorId
                // When no dedicated Tor stop callback is given, stopping the radar uses the
                // general onStop.
                FullscreenTorRadar(
                    readings = displayReadings,
                    torTitle = torTitle,
                    onStop = onStopTor ?: onStop,
                )
                // This leaves only the Surface content lambda, so the list, countdown and footer
                // below are never composed while the fullscreen radar is up.
                return@Surface
            }
            // Calibration counts as busy here even though running is false then. The areas,
            // settings and account items all receive this combined flag.
            val scanOrCalibrating = running || scanStage == ScanStage.CALIBRATING
            // One countdown for the scan card and the pinned footer.
            val remaining = rememberScanRemaining(scanStartedAtMs)
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the list only the height left after the footer, so the footer
                // stays on screen instead of being pushed below the scroll area.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Stable keys let LazyColumn keep each item's state and position when the
                    // conditional items below appear or disappear as running and stage change.
                    item(key = "header") {

                        HeaderContent()
                    }
                    item(key = "scan") {

                        Card(colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
                            ScanControlCardContent(
                                running = running,
                                startedAtMs = scanStartedAtMs,
                                stage = scanStage,
                                singleSensorId = singleSensorId,
                                onStart = onStart,
                                onStop = onStop,
                                onReport = onReport,
                                calibrationStartedAtMs = calibrationStartedAtMs,
                                calibrationMessage = calibrationMessage.orEmpty(),
                                readings = readingsState.value,
                                remaining = remaining,
                            )
                        }
                    }
                    item(key = "tor-scan") {

                        // The item object is used as the receiver, so its Content() runs with the
                        // captured values. The same onStopTor-or-onStop fallback as the fullscreen
                        // radar applies.
                        with(SingleTorScanItem(
                            torOptions = torOptions,
                            singleSensorId = singleSensorId,
                            running = running,
                            scanStage = scanStage,
                            onScanTor = onScanTor,
                            onStopTor = onStopTor ?: onStop,
                        )) { Content() }
                    }
                    // Because a running single-sensor scan returned early above, this card appears
                    // only during a running scan with no single sensor selected.
                    if (running && singleSensorId == null) {
                        item(key = "radar") {

                            with(RadarCardItem(readingsState = readingsState)) { Content() }
                        }
                    }
                    // The devices link, optical preview and manual actions exist only while a scan
                    // runs. They vanish from the list the moment running turns false.
                    if (running) {
                        item(key = "live-meter-link") {

                            with(DevicesItem(onDevices = onDevices, running = running, readingsState = readingsState)) { Content() }
                        }
                    }
                    item(key = "areas") {

                        with(AreasItem(
                            busy = scanOrCalibrating,
                            onNetwork = onNetwork,
                            onDevices = onDevices,
                            scanStage = scanStage,
                        )) { Content() }
                    }
                    item(key = "tor-detect") {

                        with(TorDetectionItem(torDetection = torDetection)) { Content() }
                    }
                    // The hint appears only when no scan is running and the stage is PREPARE,
                    // FAILED or CALIBRATING. A READY stage, or any other stage, hides it.
                    if (!running && scanStage in setOf(ScanStage.PREPARE, ScanStage.FAILED, ScanStage.CALIBRATING)) {
                        item(key = "prepare") {

                            with(CalibrationHintItem(scanStage = scanStage)) { Content() }
                        }
                    }
                    item(key = "verdict") {

                        with(VerdictItem(verdictState = verdictState)) { Content() }
                    }
                    if (running) {
                        item(key = "optical-preview") {

                            with(IrPreviewItem(collector = collector)) { Content() }
                        }
                    }
                    if (running) {
                        item(key = "manual-actions") {

                            ManualActionsContent(collector = collector)
                        }
                    }
                    item(key = "alerts") {

                        AlertsContent(verdictState = verdictState)
                    }
                    item(key = "readings") {

                        ReadingsContent(
                            running = running,
                            readingsState = readingsState,
                        )
                    }
                    // The acoustic mask cannot start while a scan measures the same band.
                    item(key = "jammer") {

                        // jammer may be null, the default when none is supplied. The section
                        // receives the running flag so it can react to an active scan.
                        JammerSection(engine = jammer, scanRunning = running)
                    }
                    item(key = "settings") {

                        SettingsContent(
                            onSettings = onSettings,
                            onInventory = onInventory,
                            scanOrCalibrating = scanOrCalibrating,
                            onStartupCheck = onStartupCheck,
                        )
                    }
                    // This item has no key, so LazyColumn identifies it by position. Its identity
                    // shifts whenever a conditional item above it is added or removed.
                    item {

                        SpacerItem()
                    }
                    item(key = "account") {

                        AccountContent(scanOrCalibrating = scanOrCalibrating)
                    }
                    item(key = "version") {

                        VersionContent()
                    }
                }
                // The footer reuses the same remaining value as the scan card and passes no sensor
                // query.
                if (running) {
                    ActiveScanFooter(
                        scanStartedAtMs = scanStartedAtMs,
                        onStop = onStop,
                        sensorQuery = null,
                        remaining = remaining,
                    )
                }
            }
        }
    }
}
