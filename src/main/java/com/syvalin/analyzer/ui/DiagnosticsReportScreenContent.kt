/*
 * Builds the report screen: a title row, an export card and a scrolling list of report sections
 * made from the session's readings, observations, devices, network state and diagnostics data.
 * Part of the list comes from the same builder the PDF export uses, filtered to the sections the
 * screen shares, so both show the same text. Optional sections appear only when their input
 * exists, such as missing readings, a collector or a devices callback. The collector's history and
 * manual actions are collected as state, so that section redraws as they change.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.Alert
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ManualActionState
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.ReportInterpretation
import com.syvalin.analyzer.engine.ReportPdfExporter
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.ScanScope
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level screen content for the report view.
 */
@Composable internal fun DiagnosticsReportScreenContent(
    reportTorId: String?, devices: List<ObservedDevice>, netState: NetworkInspectionState?,
    conclusion: ReportConclusion, readings: Map<String, SensorReading>, deviceAlerts: List<Alert>,
    deviceCritical: Int, deviceHigh: Int, context: Context, missingReadings: List<SensorReading>,
    scanStage: ScanStage, observations: List<SensorReading>, collector: Collector?,
    onDevices: (() -> Unit)?, reportTorLabel: String, onBack: () -> Unit,
    exportState: MutableState<ExportState>, reportState: MutableState<DiagnosticsData>
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes weight 1f, so it fills the row and pushes the back button to the
            // end.
            Text(ScanScope.title(reportTorId, reportTorLabel), color = onBackground, fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack,
                content = FixedReportContent.backLabel())
        }
        Spacer(Modifier.height(6.dp))
        // A null reportTorId stands for the whole-environment report, so a general subtitle is
        // shown; otherwise the text warns that only the scanned track counts.
        Text(if (reportTorId == null) "Wyniki obserwacji środowiskowych."
            else "Ten raport dotyczy wyłącznie toru, który właśnie skanowałeś. Inne tory nie wchodzą do wyniku.",
            color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth(), shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
            // The card gets the same inputs as the PDF builder below, plus both mutable states, so
            // an export can write its progress into exportState.
            ExportCard(context, conclusion, readings, missingReadings, observations, scanStage,
                devices, netState, exportState, reportState)
        }
        Spacer(Modifier.height(10.dp))
        // Reading reportState.value during composition subscribes to it, so a new DiagnosticsData
        // recomposes the screen, and because data is a remember key, the shared sections are
        // rebuilt as well.
        val data = reportState.value
        // The sections are rebuilt when any input of the PDF content changes. They keep only the
        // PDF sections whose title starts with one of SCREEN_SHARED_PREFIXES, so the screen and
        // the exported PDF show the same text for those sections.
        val sections = remember(data, devices, netState, conclusion, readings, missingReadings, observations, scanStage) {
            // Here readings.size is both the total and the base for counts, and observations.size
            // is passed next to the full observations list. The whole PDF content is built and
            // then cut down, so the filter decides what the screen shows.
            buildPdfContent(conclusion, readings.values.toList(), missingReadings, observations.size,
                readings.size, scanStage, devices, netState, data, observations, context)
                .sections.filter { s -> SCREEN_SHARED_PREFIXES.any { s.title.startsWith(it) } }
        }
        // With weight 1f the list takes the height left under the title and export card, so only
        // the list scrolls and the header stays in place.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The conclusion is always the first item, whatever the scan stage.
            item { ConclusionItem(conclusion, readings, deviceAlerts, deviceCritical, deviceHigh, context) }
            if (missingReadings.isNotEmpty()) { item { MissingReadingsSection(missingReadings) } }
            item { SessionSection(scanStage, readings, missingReadings, observations) }
            if (collector != null) { item { VerdictHistorySection(collector) } }
            if (onDevices != null) { item { SessionDevicesButton(onDevices) } }
            // One lazy item is made for each shared section, each looked up by its index in the
            // remembered list.
            items(sections.size) { i -> SharedPdfSection(sections, i) }
            if (readings.isNotEmpty()) { item { LastReadingsSection(readings) } }
            // ObservationsItem returns a function that is called here with the item scope as its
            // argument; the same pattern is used for the app, permission, hardware and calibration
            // items.
            if (observations.isNotEmpty()) { item { ObservationsItem(observations)(this) } }
            item { AppSectionItem(reportState)(this) }
            item { ProgressItem(reportState) }
            item { FixedReportContent.HardwareLimitsSection() }
            item { ChannelAccessItem(devices, context) }
            item { PermissionsReportSection(reportState)(this) }
            item { HardwareReportSection(reportState)(this) }
            item { CalibrationReportSection(reportState)(this) }
            item { FixedReportContent.ReportConfirmsSection() }
            item { FixedReportContent.PhysicalValidationSection() }
            item { DiagnosticsEmailItem(context, conclusion, readings, missingReadings, observations, scanStage, devices, netState, reportState) }
            // The section object is built with the same inputs as the export, and Content is then
            // called with that object as receiver.
            item { with(ConsultationSection(context, conclusion, readings, missingReadings, observations, scanStage, devices, netState, reportState)) { Content() } }
            item { with(FinalConclusionSection(readings, deviceAlerts, deviceCritical, deviceHigh, conclusion)) { Content() } }
            item { RecommendationsSection(readings, observations) }
            item { DiagnosticLog() }
        }
    }
}

/** The report's fixed pieces: the back button's label and three sections that hold no session data. */
internal object FixedReportContent {
    /**
     * The label is returned as a RowScope lambda because TextButton takes its content in that
     * form.
     */
    fun backLabel(): @Composable RowScope.() -> Unit = { Text("Wróć") }

    @Composable
    fun HardwareLimitsSection() = PdfSection(HARDWARE_LIMITS_SECTION)

    @Composable
    fun ReportConfirmsSection() = PdfSection(REPORT_CONFIRMS_SECTION)

    @Composable
    fun PhysicalValidationSection() = PdfSection(PHYSICAL_VALIDATION_SECTION)
}

/** Readings with no usable measurement and what to do about each. */
@Composable
private fun MissingReadingsSection(missingReadings: List<SensorReading>) = ReportSection("Czego nie udało się sprawdzić") {
    // Each missing reading becomes one row, its label paired with the action ReportInterpretation
    // gives for it.
    missingReadings.forEach { ReportRow(it.label, ReportInterpretation.action(it)) }
}

/** State of the measuring session and how many channels gave a measurement. */
@Composable
private fun SessionSection(
    scanStage: ScanStage, readings: Map<String, SensorReading>, missingReadings: List<SensorReading>,
    observations: List<SensorReading>,
) = ReportSection("Sesja pomiarowa") {
    ReportRow("Stan", when (scanStage) {
        // Stages not named in this when fall through to the else text and are reported as an
        // unfinished scan.
        ScanStage.COMPLETE -> "Zakończono ${ScanSession.DURATION_LABEL} sesję."
        ScanStage.STOPPED -> "Przerwano ręcznie — raport częściowy."
        ScanStage.SCANNING -> "Pomiar trwa; wyniki nie są końcowe."
        else -> "Nie zakończono skanu w tej sesji."
    })
    // Channels with a measurement are counted as the total minus the missing ones; with 10
    // readings and 3 missing the row shows "7 z 10".
    ReportRow("Tory z pomiarem", "${readings.size - missingReadings.size} z ${readings.size}")
    ReportRow("Zdarzenia", "${observations.size} zapisanych zmian na WARNING/CRITICAL")
}

/**
 * What only the collector holds: the verdict's changes during the session and the manual checks the
 * user was asked to declare.
 */
@Composable
private fun VerdictHistorySection(collector: Collector) {
    // collectAsState recomposes this section on every new history or manual-actions value, so it
    // stays live while the session runs.
    val history by collector.history.collectAsState()
    val actions by collector.manualActions.collectAsState()
    ReportSection("Przebieg werdyktu") {
        // With an empty history this single row is shown and the loop below adds nothing.
        if (history.isEmpty()) ReportRow("Zmiany", "brak zmian werdyktu w tej sesji")
        // Each timestamp is read as epoch milliseconds and formatted in the device's default time
        // zone; Locale.ROOT keeps the digits independent of the user's locale.
        history.forEach { entry ->
            ReportRow(
                SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(entry.timestamp)),
                "${entry.level} · ${entry.score}/100 · ${entry.summary}",
            )
        }
        // The when has no else branch, so a new ManualActionState value stops this from compiling
        // until it gets its own label.
        actions.values.forEach { action ->
            ReportRow(action.title, when (action.state) {
                ManualActionState.USER_CONFIRMED -> "OK — potwierdzone przez użytkownika"
                ManualActionState.SKIPPED -> "pominięte"
                ManualActionState.WAITING -> "NIE potwierdzono"
            })
        }
    }
}

/** Opens the radio devices seen in this session. */
@Composable
private fun SessionDevicesButton(onDevices: () -> Unit) =
    Button(onClick = onDevices, modifier = Modifier.fillMaxWidth()) { Text("Urządzenia radiowe z tej sesji") }

/** A PDF section, shown on screen in the same form. */
@Composable
private fun PdfSection(section: ReportPdfExporter.Section) = ReportSection(section.title) {
    // Rows are shown in the order the section holds them, each one as a label and its value.
    section.rows.forEach { ReportRow(it.label, it.value) }
}

/** One of the PDF sections that the screen shares. */
@Composable
private fun SharedPdfSection(sections: List<ReportPdfExporter.Section>, i: Int) = PdfSection(sections[i])

/**
 * The latest readings go through the same section builder as the PDF. It is rebuilt on every
 * recomposition, since nothing here is remembered.
 */
@Composable
private fun LastReadingsSection(readings: Map<String, SensorReading>) = PdfSection(lastReadingsSection(readings.values.toList()))

/** Recommendations; only a measured WARNING or CRITICAL counts as a threat. */
@Composable
private fun RecommendationsSection(readings: Map<String, SensorReading>, observations: List<SensorReading>) =
    ReportSection("Zalecenia") { with(RecommendationsContent(hasMeasuredWarning(readings.values + observations))) { Content() } }
