/*
 * Renders a labelled horizontal level meter for a nullable reading. SignalMeterPolicy.fraction
 * turns value, min and max into a fill fraction. When it yields null, the composable shows one
 * text line and returns early. Otherwise the fraction drives a progress bar, with a header of the
 * formatted value and state label, truncated scale-end labels and an out-of-range note. The active
 * flag picks the colours and whether the bar animates or snaps.
 */
package com.syvalin.analyzer.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.SignalMeterPolicy
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted

@Composable
fun SignalMeter(value: Double?, min: Double, max: Double, unit: String, active: Boolean, stateLabel: String) {
    // Without a usable fraction only the state label is shown, no bar.
    val fraction = SignalMeterPolicy.fraction(value, min, max) ?: run {
        Text("Brak ważnego odczytu • $stateLabel", color = muted)
        return
    }
    // When active, the bar eases to the new fraction over 350 ms; when inactive, snap() jumps
    // there at once.
    val animated by animateFloatAsState(fraction, animationSpec = if (active) tween(350) else snap(), label = "measured-level")
    // String.format uses the default locale, so the decimal separator may be a comma; the same
    // text feeds both the header and the spoken description.
    val formatted = String.format("%.1f %s", value, unit)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$formatted • $stateLabel", color = if (active) cyan else muted, fontSize = 14.sp)
        LinearProgressIndicator(
            progress = { animated },
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clearAndSetSemantics { contentDescription = "$formatted; $stateLabel; skala $min do $max $unit" },
            color = if (active) cyan else muted,
            trackColor = graphite,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // toInt truncates toward zero: a scale of 0.5 to 99.9 is labelled 0 and 99.
            Text("${min.toInt()} $unit", color = muted, fontSize = 12.sp)
            Text("${max.toInt()} $unit", color = muted, fontSize = 12.sp)
        }
        // Shown for values outside min..max, such as 120 on a 0 to 100 scale, stating that the
        // printed number is the full reading.
        if (value!! < min || value > max) Text("Poza zakresem rysowanej skali; wartość liczbowa pozostaje pełna.", color = muted, fontSize = 12.sp)
    }
}
