/*
 * Lists each reading as a label above a SignalMeter, in SensorIdComparator order, or shows one
 * hint line when there are none.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground

/**
 * One [SignalMeter] per reading, ordered by sensor id. The scale is -100..0 for dBFS and 0..200
 * for the field readings.
 */
@Composable
internal fun SensorSection(readings: Map<String, SensorReading>, running: Boolean) {
    // An empty map returns before the Column, so only the hint is composed.
    if (readings.isEmpty()) {
        Text("Brak odczytu pola i dźwięku. Mierniki działają podczas skanu.", color = muted, fontSize = 14.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        readings.values.sortedWith(SensorIdComparator()).forEach { reading ->
            Text(reading.label, color = onBackground, fontSize = 14.sp)
            // Only the exact unit string "dBFS" gets -100..0; every other unit, such as "µT", gets
            // 0..200.
            val (min, max) = if (reading.unit == "dBFS") -100.0 to 0.0 else 0.0 to 200.0
            // The caption reads as a live measurement while running and as a session record
            // otherwise.
            SignalMeter(reading.value, min, max, reading.unit, running, if (running) "pomiar na żywo" else "zapis sesji")
        }
    }
}
