package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.Alert
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.ScanScope
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * Top-level screen content for the report view.
 */
@Composable private fun DiagnosticsReportScreenContent(
    reportTorId: String?, devices: List<ObservedDevice>, netState: NetworkInspectionState,
    conclusion: ReportConclusion, readings: Map<String, SensorReading>, deviceAlerts: List<Alert>,
    deviceCritical: Int, deviceHigh: Int, context: Context, missingReadings: List<SensorReading>,
    scanStage: ScanStage, observations: List<SensorReading>, collector: Collector?,
    onDevices: (() -> Unit)?, reportTorLabel: String, onBack: () -> Unit,
    exportState: MutableState<ExportState>, reportState: MutableState<DiagnosticsData>
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the free width, keeping the back button at the end of
            // the row.
            Text(ScanScope.title(reportTorId, reportTorLabel), color = onBackground, fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack,
                content = ComposableSingletonsDiagnosticsReportScreen.lambda1())
        }
        Spacer(Modifier.height(6.dp))
        // A null reportTorId means the report covers all observations. Otherwise the note says
        // that only the track just scanned counts toward the result.
        Text(if (reportTorId == null) "Wyniki obserwacji środowiskowych."
            else "Ten raport dotyczy wyłącznie toru, który właśnie skanowałeś. Inne tory nie wchodzą do wyniku.",
            color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth(), shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
            DiagnosticsCardContent(context, conclusion, readings, missingReadings, observations, scanStage,
                devices, netState, exportState, reportState)
        }
        Spacer(Modifier.height(10.dp))
        // Reading reportState.value here makes this content recompose when the report data
        // changes, which also changes the key for sections below.
        val data = reportState.value
        // The sections are rebuilt only when data, devices or netState change. They keep only the
        // PDF sections whose title starts with one of SCREEN_SHARED_PREFIXES, so the screen and
        // the exported PDF show the same text for those sections.
        val sections = remember(data, devices, netState) {
            buildPdfContent(conclusion, readings.values.toList(), missingReadings, observations.size,
                readings.size, scanStage, devices, netState, data, observations, context)
                .sections.filter { s -> SCREEN_SHARED_PREFIXES.any { s.title.startsWith(it) } }
        }
        // weight(1f) gives the list the height left under the header and card, so only the list
        // scrolls.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ReportItem1(conclusion, readings, deviceAlerts, deviceCritical, deviceHigh, context) }
            // Optional items are added only when they have content, so an empty list or a null
            // callback adds no row.
            if (missingReadings.isNotEmpty()) { item { ReportItem2(missingReadings) } }
            item { ReportItem3(scanStage, readings, missingReadings, observations) }
            if (collector != null) { item { ReportItem4(collector) } }
            if (onDevices != null) { item { ReportItem5(onDevices) } }
            // Each filtered section gets its own lazy item, picked by index.
            items(sections.size) { i -> ReportItem6(sections, i) }
            if (readings.isNotEmpty()) { item { ReportItem7(readings) } }
            if (observations.isNotEmpty()) { item { ReportItem8(observations) } }
            item { ReportItem9(reportState) }
            item { ReportItem10(reportState) }
            item { ComposableSingletonsDiagnosticsReportScreen.lambda7() }
            item { ReportItem11(devices, context) }
            item { ReportItem12(reportState) }
            item { ReportItem13(reportState) }
            item { ReportItem14(reportState) }
            item { ComposableSingletonsDiagnosticsReportScreen.lambda9() }
            item { ComposableSingletonsDiagnosticsReportScreen.lambda11() }
            item { ReportItem15(context, conclusion, readings, missingReadings, observations, scanStage, devices, netState, reportState) }
            item { ReportItem16(context, conclusion, readings, missingReadings, observations, scanStage, devices, netState, reportState) }
            item { ReportItem17(readings, deviceAlerts, deviceCritical, deviceHigh, conclusion) }
            item { ReportItem18(readings, observations) }
            item { ReportItem19(context) }
        }
    }
}
