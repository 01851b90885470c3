/*
 * Renders a report section that offers an expert consultation and, when its button is pressed,
 * turns the scan results into a PDF that it hands to ReportPdfExporter.consult. The constructor
 * holds the scan data, but reportData is read only at click time, so the PDF uses its value from
 * that moment. The remembered busy and status states drive whether the button is enabled, what its
 * label says and the message shown under it.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.ReportPdfExporter
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConsultationSection(
    private val context: Context,
    private val conclusion: ReportConclusion,
    private val readings: Map<String, SensorReading>,
    private val missingReadings: List<SensorReading>,
    private val observations: List<SensorReading>,
    private val stage: ScanStage,
    private val devices: List<ObservedDevice>,
    private val netState: NetworkInspectionState?,
    private val reportData: MutableState<DiagnosticsData>,
) {
    @Composable
    fun LazyItemScope.Content() {
    ReportSection("Konsultacja z profesjonalistą") {
        Text(
            "Wyślij raport do analizy przez eksperta. Koszt: 50 zł.",
            color = onBackground, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        // busy and status are kept with remember, so they survive recomposition but reset when
        // this item leaves the composition.
        var busy by remember { mutableStateOf(false) }
        var status by remember { mutableStateOf<String?>(null) }
        // The PDF is built off the main thread, so the busy label shows while it is made.
        val scope = rememberCoroutineScope()
        Button(
            onClick = { scope.launch {
                // The button disables only after recomposition, so a second tap can queue another
                // launch while a build is still running, and this check drops that launch.
                if (busy) return@launch
                busy = true
                status = try {
                    // If the package lookup throws or versionName is null, the version becomes
                    // "?", so the version lookup can never stop the export.
                    val ver = runCatching {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull() ?: "?"
                    val file = withContext(Dispatchers.IO) { ReportPdfExporter.export(
                        context,
                        buildPdfContent(conclusion, readings.values.toList(), missingReadings,
                            observations.size, readings.size, stage, devices, netState,
                            reportData.value, observations, context),
                        ver,
                    ) }
                    // consult runs back on the launching context once withContext returns, and an
                    // exception from export or consult falls into the catch, whose message shows
                    // only the exception's simple class name.
                    ReportPdfExporter.consult(context, file)
                    "Otworzyłem aplikację pocztową z raportem w załączniku."
                } catch (e: Exception) {
                    "Nie udało się przygotować raportu (${e.javaClass.simpleName})."
                }
                // busy is cleared after both success and failure, which enables the button again
                // for another try.
                busy = false
            } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { ConsultButtonLabel(busy) }
        // Until the first attempt finishes, status is null and nothing is shown under the button.
        status?.let { Spacer(Modifier.height(6.dp)); Text(it, color = muted, fontSize = 12.sp) }
    }
    }
}
