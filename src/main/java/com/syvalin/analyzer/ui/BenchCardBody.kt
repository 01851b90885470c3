/*
 * Renders a card that starts a two-pass comparison measurement and shows its progress, result or
 * failure through state holders shared with the caller. A click marks the work busy, clears
 * earlier results, records the 70-second estimate and start time, then launches a coroutine. That
 * coroutine opens a diagnostic stage, runs the bench and writes the results back. Progress text
 * goes through the shared step state, and busy is cleared on every exit path.
 */
package com.syvalin.analyzer.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.AbBench
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.engine.diagnostics.DiagnosticStage
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import java.util.concurrent.CancellationException
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every value it shows or changes lives in the MutableState holders
 * passed in, so other composables reading the same holders see busy, results and step text as they
 * change.
 */
class BenchCardBody(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onPrepareMeasurement: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val bench: MutableState<List<AbBench.Result>>,
    private val failed: MutableState<Boolean>,
    private val expectedDurationMs: MutableState<Long>,
    private val operationStartedAtMs: MutableState<Long>,
    private val step: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    "Pomiar porównawczy",
                    color = onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "Uruchamia ten sam pomiar dwa razy: na ustawieniach domyślnych Androida i na ustawieniach tej aplikacji. Porównuje poziom tła, tempo próbkowania i liczbę identyfikatorów BLE, nie skuteczność wykrywania. Trwa około 70 sekund. Zachowaj podobne warunki przez cały pomiar.",
                    color = muted,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(10.dp))
                // Read once per composition so that the button's enabled flag recomposes when busy
                // changes.
                val isBusy = busy.value
                // The click handler checks busy again because a second tap can arrive before
                // recomposition disables the button. It then resets results and failure, and
                // stamps the start time with elapsedRealtime, which keeps counting through deep
                // sleep, next to the 70 000 ms estimate.
                OutlinedButton(
                    onClick = {
                        if (busy.value) return@OutlinedButton
                        busy.value = true; bench.value = emptyList(); failed.value =
                        false; expectedDurationMs.value =
                        70_000L
                        operationStartedAtMs.value =
                        SystemClock.elapsedRealtime(); step.value =
                        "Rozpoczynam pomiar porównawczy…"
                        scope.launch {
                            try {
                                DiagnosticRuntime.begin(DiagnosticStage.BENCHMARK)
                                DiagnosticRuntime.refreshContext(context)
                                onPrepareMeasurement()
                                // runAll reports progress through the lambda, which overwrites the
                                // step text with each message; the results list is replaced only
                                // after the whole run returns.
                                bench.value =
                                    AbBench.runAll(context) { updateStep -> step.value = updateStep }
                                step.value = "Pomiar porównawczy zakończony — wyniki poniżej."
                            } catch (benchmarkFailure: CancellationException) {
                                // Cancellation is rethrown so that the coroutine stops normally
                                // instead of being shown as a bench failure; the finally block
                                // still clears busy.
                                throw benchmarkFailure
                            } catch (benchmarkFailure: Exception) {
                                failed.value = true
                                // The failure is classified with CALIBRATION passed as the code,
                                // and the captured event's code, id and action become the step
                                // text shown to the user.
                                val event = DiagnosticRuntime.capture(
                                    DiagnosticPrivacy.classify(
                                        benchmarkFailure,
                                        DiagnosticCode.CALIBRATION
                                    ),
                                    "benchmark",
                                    benchmarkFailure
                                )
                                step.value = "${event.code.code} / ${event.id}: ${event.code.action}"
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !isBusy
                ) { BenchButtonLabel() }
            }
        }
    }
}

/** Label of the comparison bench's button. */
@Composable
private fun RowScope.BenchButtonLabel() {
    Text("Uruchom pomiar porównawczy", fontWeight = FontWeight.SemiBold)
}
