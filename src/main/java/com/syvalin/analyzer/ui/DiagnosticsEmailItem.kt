/*
 * Renders a report section whose button turns the scan results into a PDF on a background thread
 * and hands the file to the phone's e-mail app, then shows a status line under the button. Two
 * remembered states drive it: mailBusy disables the button and guards the click so one export runs
 * at a time, and reportMessage holds the outcome text of the last attempt. Each click reads the
 * app version, builds and exports the PDF on the IO dispatcher, opens e-mail on the caller's
 * context, then clears the busy flag.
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

// E-mail button: builds the full PDF diagnostic report locally and opens the phone's own
// e-mail app with the PDF attached, so the user can send a copy to their own address.

@Composable
internal fun LazyItemScope.DiagnosticsEmailItem(
    context: Context,
    conclusion: ReportConclusion,
    readings: Map<String, SensorReading>,
    missingReadings: List<SensorReading>,
    observations: List<SensorReading>,
    scanStage: ScanStage,
    devices: List<ObservedDevice>,
    netState: NetworkInspectionState?,
    report: MutableState<DiagnosticsData>,
) {
    ReportSection("Wyślij raport na e-mail") {
        // Kept as a MutableState object rather than a delegate because it is also passed to the
        // label below.
        val mailBusy = remember { mutableStateOf(false) }
        // Null until the first click finishes, so no status line or spacer is shown before then.
        var reportMessage by remember { mutableStateOf<String?>(null) }
        Text(
            "Wyślij raport PDF na swój adres e-mail, aby zachować kopię. Bezpłatnie.",
            color = onBackground, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The PDF is built off the main thread, so the busy label shows while it is made.
        val scope = rememberCoroutineScope()
        Button(
            onClick = { scope.launch {
                // The button is disabled while busy, but a tap queued before recomposition would
                // still launch a coroutine, and this check drops it.
                if (!mailBusy.value) {
                    mailBusy.value = true
                    // Any failure in the lookup is swallowed, so a missing version never stops the
                    // export.
                    val pkgInfo = try {
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    } catch (_: Throwable) {
                        null
                    }
                    // A null package info or null versionName falls back to "?" as the version
                    // string.
                    val ver = pkgInfo?.versionName ?: "?"
                    reportMessage = try {
                        // buildPdfContent is evaluated inside this block, so gathering the content
                        // also runs on the IO dispatcher, not only the file write.
                        val file = withContext(Dispatchers.IO) { ReportPdfExporter.export(
                            context,
                            buildPdfContent(
                                conclusion,
                                readings.values.toList(),
                                missingReadings,
                                observations.size,
                                readings.size,
                                scanStage,
                                devices,
                                netState,
                                report.value,
                                observations,
                                context,
                            ),
                            ver,
                        ) }
                        // Runs after withContext returns, back on the scope's context, and its
                        // exceptions fall into the same catch as the export.
                        ReportPdfExporter.emailToSelf(context, file)
                        "Otworzyłem pocztę z raportem w załączniku — wpisz swój adres i wyślij."
                    } catch (e: Exception) {
                        "Nie udało się przygotować raportu (${e.javaClass.simpleName})."
                    }
                    // Reached after success and after any caught Exception, so the button is
                    // enabled again either way.
                    mailBusy.value = false
                }
            } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !mailBusy.value,
        ) {
            // The busy state itself is passed, and the result is invoked with the button's
            // RowScope as its receiver.
            MailButtonLabel(mailBusy)(this)
        }
        reportMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = muted, fontSize = 12.sp)
        }
    }
}
