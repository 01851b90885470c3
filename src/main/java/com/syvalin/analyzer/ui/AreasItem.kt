/*
 * Adapts AreasCard into a lazy list item, passing the busy flag and both callbacks through
 * unchanged, including a null onDevices.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvalin.analyzer.engine.ScanStage

internal class AreasItem(private val busy: Boolean, private val onNetwork: () -> Unit,
    private val onDevices: (() -> Unit)?, private val scanStage: ScanStage,
) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() {
        // The last argument is false only while the stage is CALIBRATING; every other stage passes
        // true.
        AreasCard(busy, onNetwork, onDevices, scanStage != ScanStage.CALIBRATING)
    }
}
