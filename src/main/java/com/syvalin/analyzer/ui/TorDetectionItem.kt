/*
 * Places the per-sensor capability list inside a titled details block and passes the probe results
 * through unchanged.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvalin.analyzer.engine.SensorProbe

// Wykrywanie torów: co ten telefon umie zmierzyć.
internal class TorDetectionItem(private val torDetection: List<SensorProbe.TorInfo>?) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() {
        // The list may be null, and this item hands it to TorDetectionSection without checking it.
        ResultDetails(
            "Co ten telefon może zmierzyć",
            "Sprawdzamy sprzęt i zgody, zanim wystartuje skan — wynik powstaje z torów, które działają na tym egzemplarzu.",
        ) { TorDetectionSection(torDetection) }
    }
}
