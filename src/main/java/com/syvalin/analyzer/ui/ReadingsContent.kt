/*
 * Renders the readings card: the map's readings sorted by SensorIdComparator, each as one line
 * colored by its status with an optional muted detail line, or a single hint when the map is
 * empty.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.State
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.danger
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

/**
 * Every sensor's latest reading, ordered by sensor id.
 */
@Composable
internal fun ReadingsContent(running: Boolean, readingsState: State<Map<String, SensorReading>>) {
    // Reading readingsState.value here makes a new map recompose and re-sort; the map keys are
    // dropped and only the values are shown.
    val readings = readingsState.value.values.sortedWith(SensorIdComparator())
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("ODCZYTY", color = cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (readings.isEmpty()) {
                // The hint depends on running: while a scan runs it says readings are awaited,
                // otherwise it asks the user to start a scan.
                Text(if (running) "Czekam na pierwsze odczyty…" else "Brak odczytów. Uruchom skan.", color = muted, fontSize = 14.sp)
            }
            readings.forEach { r ->
                val color = when (r.status) {
                    // Statuses not listed here fall to onBackground.
                    ReadingStatus.CRITICAL -> danger
                    ReadingStatus.WARNING -> warning
                    ReadingStatus.UNAVAILABLE -> muted
                    else -> onBackground
                }
                // A null value prints "brak pomiaru"; otherwise the line shows one decimal and the
                // unit, so 47.23 with "µT" gives "47.2 µT", using the default locale's decimal
                // mark.
                Text("${r.label}: ${r.value?.let { "%.1f %s".format(it, r.unit) } ?: "brak pomiaru"}", color = color, fontSize = 14.sp)
                r.detail?.let { Text(it, color = muted, fontSize = 12.sp) }
            }
        }
    }
}
