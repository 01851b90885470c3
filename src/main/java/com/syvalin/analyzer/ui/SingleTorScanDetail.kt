/*
 * Lists each single-sensor option with its label, an optional blocked reason, and either a start
 * or a stop button, plus a warning line while a full scan runs.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.warning

/**
 * The single-sensor options. A blocked option shows its reason and cannot start; a running full
 * scan or a calibration blocks every start; the running sensor offers its stop instead.
 */
@Composable
internal fun SingleTorScanDetail(
    torOptions: List<ScanTorOption>,
    singleSensorId: String?,
    running: Boolean,
    scanStage: ScanStage,
    onScanTor: (String) -> Unit,
    onStopTor: () -> Unit,
) {
    // Running with singleSensorId set gives false, so other unblocked options stay startable
    // during a single-sensor scan. Running with null gives true, which disables every start.
    val fullScan = running && singleSensorId == null
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (fullScan) Text("Trwa pełny skan. Pojedynczy tor uruchomisz po jego zakończeniu.", color = warning, fontSize = 13.sp)
        torOptions.forEach { option ->
            Text(option.label, color = onBackground, fontSize = 14.sp)
            option.blockedReason?.let { Text("Niedostępny: $it", color = muted, fontSize = 12.sp) }
            // Only the option whose id matches the running single sensor gets the stop button, and
            // that button is never disabled.
            if (running && option.id == singleSensorId) {
                OutlinedButton(onStopTor, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Zakończ") }
            } else {
                // Start needs no blocked reason, no full scan and a stage other than CALIBRATING;
                // tapping it passes the option's id to onScanTor.
                OutlinedButton(
                    { onScanTor(option.id) },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = option.blockedReason == null && !fullScan && scanStage != ScanStage.CALIBRATING,
                ) { Text("Skanuj ten tor") }
            }
        }
    }
}
