/*
 * Places the calibration measurement card inside a rounded, full-width card for use as one item of
 * a lazy list. It owns no state: the microphone-permission wrapper, coroutine scope, preparation
 * hook and all shared MutableState holders are passed straight through to
 * CalibrationScreenMeasureCard. Busy, failure, step, timing, bench results and profile therefore
 * stay shared with whoever created them.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvalin.analyzer.engine.AbBench
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.ui.theme.surfaceHigh
import kotlinx.coroutines.CoroutineScope

class CalibrationItem(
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
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(12.dp),
            CardDefaults.cardColors(containerColor = surfaceHigh)
        ) {
            // The measure card is built anew each time this content recomposes and is invoked at
            // once with the Card's ColumnScope as receiver, so its content is laid out in the
            // card's column.
            CalibrationScreenMeasureCard(
                ensureMicrophone,
                context,
                scope,
                onPrepareMeasurement,
                busy,
                failed,
                step,
                expectedDurationMs,
                operationStartedAtMs,
                bench,
                profile
            )(this)
        }
    }
}
