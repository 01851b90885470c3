/*
 * Shows the calibration instructions and the button that starts a measurement. The card keeps no
 * state of its own: busy, failed, step, the timing values, bench results and profile are
 * MutableState objects passed in and shared with other composables such as the status column and
 * the button label. A tap goes through onCalibrateClick, which resets the failure flag, writes a
 * microphone hint into step and gives calibrate to ensureMicrophone as its callback.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvalin.analyzer.engine.AbBench
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.warning

import kotlinx.coroutines.CoroutineScope

internal class CalibrationScreenMeasureCard(
    private val ensureMicrophone: (() -> Unit) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onPrepareMeasurement: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val step: MutableState<String>,
    private val expectedDurationMs: MutableState<Long>,
    private val operationStartedAtMs: MutableState<Long>,
    private val bench: MutableState<List<AbBench.Result>>,
    private val profile: MutableState<Calibration.Profile?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(14.dp)) {
            Text("Połóż telefon na stole i zachowaj ciszę przez około 25 sekund.", color = onBackground, fontSize = 13.sp)
            Spacer(Modifier.height(3.dp))
            Text("Ruch albo hałas w trakcie kalibracji zapisze się jako Twój normalny poziom — i detektory staną się głuche.", color = warning, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = remember(ensureMicrophone, context, scope, onPrepareMeasurement) {
                    {
                        onCalibrateClick(ensureMicrophone, busy, failed, step, context, scope, expectedDurationMs, operationStartedAtMs, bench, onPrepareMeasurement, profile)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = graphite)
            ) {
                // The label is given this Button's RowScope and reads the same busy state, so the
                // caption and the enabled flag always agree.
                CalibrationScreenButtonLabel(busy)(this)
            }
        }
    }

    // Ignores taps while a measurement runs; otherwise asks for the microphone and then calibrates.
    private fun onCalibrateClick(
        ensureMicrophone: (() -> Unit) -> Unit,
        busy: MutableState<Boolean>,
        failed: MutableState<Boolean>,
        step: MutableState<String>,
        context: Context,
        scope: CoroutineScope,
        expectedDurationMs: MutableState<Long>,
        operationStartedAtMs: MutableState<Long>,
        bench: MutableState<List<AbBench.Result>>,
        onPrepareMeasurement: () -> Unit,
        profile: MutableState<Calibration.Profile?>
    ) {
        if (busy.value) return
        // Clearing this makes the status column draw the step text in cyan instead of the warning
        // colour.
        failed.value = false
        // The status column shows this hint before any permission prompt appears.
        step.value = "Kalibracja potrzebuje mikrofonu — jeśli Android o to zapyta, zezwól."
        // calibrate runs only when ensureMicrophone invokes the callback, and it receives every
        // shared state so that it works on the same objects the other composables read.
        ensureMicrophone { calibrate(context, scope, busy, expectedDurationMs, operationStartedAtMs, failed, bench, step, onPrepareMeasurement, profile) }
    }
}
