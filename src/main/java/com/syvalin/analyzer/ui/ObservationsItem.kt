/*
 * Shows the observation history as a lazy-list section with one row per reading, giving its
 * status, detail and suggested action.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvalin.analyzer.engine.ReadingPresentation
import com.syvalin.analyzer.engine.ReportInterpretation
import com.syvalin.analyzer.engine.SensorReading

class ObservationsItem(val observations: List<SensorReading>) { @Composable
 operator fun invoke(scope: LazyItemScope) {
    ReportSection("Historia obserwacji") {
        // An empty list leaves only the heading. A reading with a null detail still gets a row,
        // with empty text in the detail's place.
        ObservationHistoryContent(observations)
    }
}
 }

/** One row per recorded change to WARNING/CRITICAL, with what to do about it. */
@Composable
private fun ObservationHistoryContent(observations: List<SensorReading>) = observations.forEach { reading ->
    ReportRow(
        reading.label,
        "${ReadingPresentation.status(reading)}: ${reading.detail.orEmpty()} Co teraz: " + ReportInterpretation.action(reading),
    )
}
