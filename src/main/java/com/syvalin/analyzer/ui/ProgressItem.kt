/*
 * Shows three progress rows, for permissions, hardware availability and calibration. Each row
 * pairs a progress value with a count fraction from the shared report state, and a note below
 * explains calibration.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.ui.theme.muted

@Composable
fun LazyItemScope.ProgressItem(report: MutableState<DiagnosticsData>) {
    ReportSection("Postęp diagnostyki") {
        // Reading report.value here subscribes this composable to the state, so replacing the
        // DiagnosticsData redraws all three rows.
        ProgressRow("Uprawnienia", report.value.permissionProgress, "${report.value.permissionGranted}/${report.value.permissionTotal}")
        ProgressRow("Dostępność sprzętu (nie wynik testu)", report.value.hardwareProgress, "${report.value.hardwareReady}/${report.value.hardwareTotal} bez ograniczeń w inwentaryzacji")
        ProgressRow("Kalibracja", report.value.calibrationProgress, "${report.value.calibratedChannels}/${report.value.calibrationTotal} sprofilowanych")
        Text("Kalibracja opisuje profil tła wybranych kanałów.", fontSize = 12.sp, color = muted)
    }

}
