/*
 * Wraps the bench section of the calibration list in a rounded, full-width card using the theme's
 * raised surface colour. The body is drawn by BenchCardBody, which gets the same state handles and
 * the card's column scope.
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
import com.syvalin.analyzer.ui.theme.surfaceHigh
import kotlinx.coroutines.CoroutineScope

/**
 * Holds shared MutableState handles rather than values, so changes made inside the bench card
 * show up everywhere else on the screen that reads the same state.
 */
internal class BenchCardItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onPrepareMeasurement: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val bench: MutableState<List<AbBench.Result>>,
    private val failed: MutableState<Boolean>,
    private val expectedDurationMs: MutableState<Long>,
    private val operationStartedAtMs: MutableState<Long>,
    private val step: MutableState<String>) {
    /**
     * Called from inside an item block of the calibration screen's LazyColumn. It draws exactly
     * one Card per call.
     */
    @Composable
operator fun invoke(item: LazyItemScope) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh)
    ) {
        // BenchCardBody gets the same state handles and is invoked with the Card's ColumnScope as
        // this, so its content stacks vertically inside the card. A fresh instance is built on
        // each recomposition.
        BenchCardBody(scope, context, onPrepareMeasurement, busy, bench, failed, expectedDurationMs, operationStartedAtMs, step)(this)
    }
                
            }
}
