/*
 * Shows calibration progress. While busy is true, a countdown built from the expected duration and
 * the start time appears above the step message. The message uses the warning colour after a
 * failure and cyan otherwise. All five values are shared MutableState objects, so the column
 * recomposes whenever they change.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.warning

internal class CalibrationScreenStatusColumn(
    private val busy: MutableState<Boolean>,
    private val expectedDurationMs: MutableState<Long>,
    private val operationStartedAtMs: MutableState<Long>,
    private val step: MutableState<String>,
    private val failed: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(12.dp)) {
            // Once busy turns false, the countdown and its spacer disappear and only the message
            // remains.
            if (busy.value) {
                EstimatedCountdown(expectedDurationMs.value, operationStartedAtMs.value)
                Spacer(Modifier.height(8.dp))
            }
            Text(step.value, color = if (failed.value) warning else cyan, fontSize = 13.sp)
        }
    }
}
