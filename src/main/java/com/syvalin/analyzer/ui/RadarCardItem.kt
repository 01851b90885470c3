/*
 * Renders the scan radar card from the current readings map, and reading the State value here
 * recomposes it on each map change.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.syvalin.analyzer.engine.SensorReading

internal class RadarCardItem(private val readingsState: State<Map<String, SensorReading>>) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() { ScanRadarCard(readingsState.value) }
}
