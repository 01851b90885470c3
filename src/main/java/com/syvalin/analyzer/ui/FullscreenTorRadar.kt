/*
 * Shows a scan of one track across the whole screen: a title block, a radar, a scrolling list of
 * the current readings and a stop button. The same readings map feeds both the radar marks and the
 * list, so a new map redraws both together. Pressing the button calls onStop, the only action this
 * screen offers.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.danger
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground

/**
 * A single-sensor scan on the whole screen: its radar, its readings and the button that ends it.
 */
@Composable
internal fun FullscreenTorRadar(readings: Map<String, SensorReading>, torTitle: String, onStop: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("SKAN POJEDYNCZEGO TORU", color = cyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(torTitle, color = onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The radar and the readings column both carry weight 1, so they share the height left
        // after the texts and the button, and the radar fills its share.
        RadarView(readingMarks(readings), radarSweep(), Modifier.fillMaxWidth().weight(1f))
        // While the map is still empty, this placeholder is the only sign of activity, because the
        // list below renders nothing.
        if (readings.isEmpty()) Text("Uruchamianie toru…", color = muted, fontSize = 14.sp)
        // The readings scroll in what the radar leaves, so the stop below stays on screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // Readings are sorted by SensorIdComparator, so their order stays the same from one
            // update to the next.
            readings.values.sortedWith(SensorIdComparator()).forEach { r ->
                Text("${r.label}: ${r.value?.let { "%.1f %s".format(it, r.unit) } ?: "—"}", color = onBackground, fontSize = 15.sp)
                // The detail line appears only when the reading has one.
                r.detail?.let { Text(it, color = muted, fontSize = 13.sp) }
            }
        }
        Button(
            onStop,
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = danger, contentColor = graphite),
        ) { Text("Zakończ i pokaż raport", fontWeight = FontWeight.Bold) }
    }
}
