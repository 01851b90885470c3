/*
 * Builds a Compose card that turns the current scan results into a PDF report, keeps a copy in
 * Downloads and offers to share it. Taps drive one shared MutableState<ExportState>, which goes to
 * Working and then to Ready or Failed. The rest of the card reads that same state on each
 * recomposition to show the result line, the share button or the error text. Building the PDF and
 * copying it run on Dispatchers.IO, inside a coroutine scope tied to this composition.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.ReportPdfExporter
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.success
import com.syvalin.analyzer.ui.theme.warning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns exportState, so the outcome outlives this card's composition. The report state
 * is read when the tap runs. The other inputs are the values from the composition that built the
 * click handler.
 */
@Composable
internal fun ColumnScope.ExportCard(
    context: Context,
    conclusion: ReportConclusion,
    readings: Map<String, SensorReading>,
    missingReadings: List<SensorReading>,
    observations: List<SensorReading>,
    scanStage: ScanStage,
    devices: List<ObservedDevice>,
    netState: NetworkInspectionState?,
    exportState: MutableState<ExportState>,
    report: MutableState<DiagnosticsData>,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text("Raport do zapisania", color = cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Zapisz raport jako PDF i wyślij go dalej (np. do firmy sprawdzającej pomieszczenie) " +
                "albo zachowaj jako dowód wykonania testu.",
            color = onBackground, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Read at composition. The click handler reads the state again, so a repeated tap is
        // ignored while the state is Working. The PDF and its copy are made off the main thread.
        val busy = exportState.value is ExportState.Working
        val scope = rememberCoroutineScope()
        Button(
            onClick = { scope.launch {
                if (exportState.value is ExportState.Working) return@launch
                exportState.value = ExportState.Working
                // The whole try expression is assigned at once, so the state leaves Working only
                // as Ready or Failed.
                exportState.value =
                    try {
                        // A failed package lookup or a null versionName both become "?", so a
                        // missing version never stops the export.
                        val version = runCatching {
                            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                        }.getOrNull() ?: "?"
                        // observationCount is the number of observations. readingCount is the
                        // number of entries in the readings map, one per key.
                        val file = withContext(Dispatchers.IO) { ReportPdfExporter.export(
                            context,
                            buildPdfContent(
                                conclusion = conclusion,
                                readings = readings.values.toList(),
                                missing = missingReadings,
                                observationCount = observations.size,
                                readingCount = readings.size,
                                scanStage = scanStage,
                                devices = devices,
                                networkState = netState,
                                report = report.value,
                                observations = observations,
                                context = context,
                            ),
                            version,
                        ) }
                        // Also keep a copy in Downloads; a null name means the copy failed.
                        val savedName = withContext(Dispatchers.IO) { ReportPdfExporter.saveToDownloads(context, file) }
                        // A null savedName still counts as success. Only the Downloads copy
                        // failed; the exported file exists and can be shared.
                        ExportState.Ready(file, savedName)
                    } catch (e: Exception) {
                        // Only the exception's simple class name is kept. For example, an
                        // IOException shows as "(IOException)" in the failure text below.
                        ExportState.Failed(e.javaClass.simpleName)
                    }
            } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text(if (busy) "Tworzę PDF…" else "POBIERZ RAPORT PDF") }

        // Ready and Failed exclude each other, so at most one of the two blocks below is shown.
        // While Working, neither is shown.
        val ready = exportState.value as? ExportState.Ready
        if (ready != null) {
            Spacer(Modifier.height(8.dp))
            val savedMsg = if (ready.savedName != null) {
                "Plik zapisany w Pobranych: ${ready.savedName}. "
            } else {
                "Kopii do Pobranych nie udało się zapisać — użyj przycisku UDOSTĘPNIJ. "
            }
            // The size uses integer division. A 1500-byte file shows as 1 kB, and anything under
            // 1024 bytes shows as 0 kB. The length is read again on each recomposition.
            Text(
                "Gotowe — ${ready.file.name} (${ready.file.length() / 1024} kB). $savedMsg" +
                    "Możesz też wysłać plik dalej.",
                color = success, fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
            TextButton(onClick = {
                try { ReportPdfExporter.share(context, ready.file) }
                catch (t: Throwable) {
                    // A share error replaces Ready with Failed. This hides the share button, and
                    // the user must export again to get it back.
                    exportState.value = ExportState.Failed(t.javaClass.simpleName)
                }
            }) { Text("UDOSTĘPNIJ", fontWeight = FontWeight.Bold) }
        }
        // This text appears both after a failed export and after a failed share, since both set
        // Failed.
        val failed = exportState.value as? ExportState.Failed
        if (failed != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Nie udało się utworzyć PDF (${failed.reason}). " +
                    "Spróbuj ponownie; jeśli błąd wraca, otwórz \"Dziennik błędów i eksport\" niżej i przekaż kod.",
                color = warning, fontSize = 12.sp,
            )
        }
    }
}
