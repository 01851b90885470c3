/*
 * Wraps the calibration screen in a full-size Surface painted graphite. It passes every parameter
 * unchanged to CalibrationScreenContent and then invokes the value that call returns.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.syvalin.analyzer.engine.AbBench
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.ui.theme.graphite
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are the caller's own objects, so the caller sees any change made to
 * busy, step, profile, bench and the others.
 */
@Composable internal fun CalibrationScreenBody(
    ensureMicrophone: (() -> Unit) -> Unit,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onPrepareMeasurement: () -> Unit,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    step: MutableState<String>,
    expectedDurationMs: MutableState<Long>,
    operationStartedAtMs: MutableState<Long>,
    failed: MutableState<Boolean>,
    profile: MutableState<Calibration.Profile?>,
    bench: MutableState<List<AbBench.Result>>,
) {
    Surface(Modifier.fillMaxSize(), color = graphite) {
        // Arguments are positional, so their order must match CalibrationScreenContent's
        // parameters: two Boolean states, two Long states and two no-argument callbacks could be
        // swapped without a compile error.
        CalibrationScreenContent(ensureMicrophone, context, scope, onPrepareMeasurement, onBack, busy, step, expectedDurationMs, operationStartedAtMs, failed, profile, bench)()
    }
}
