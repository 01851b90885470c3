/*
 * Shows a card with a titled radar drawing. readingMarks turns the reading map into marks, and
 * radarSweep supplies the sweep position as a fraction that an infinite transition moves from 0 to
 * 1.
 */
package com.syvalin.analyzer.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * Inline radar of a full scan: one mark per measuring sensor, with the sweep ring repeating
 * every 3.2 s.
 */
@Composable
internal fun ScanRadarCard(readings: Map<String, SensorReading>) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(16.dp)) {
            Text("Radar obserwacji", color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The radar's height is fixed at 220 dp and its width follows the card; the marks are
            // rebuilt on each composition.
            RadarView(readingMarks(readings), radarSweep(), Modifier.fillMaxWidth().height(220.dp))
        }
    }
}

/**
 * Returns the sweep progress, rising linearly from 0 to 1 over 3200 ms, so 1.6 s into a cycle it
 * reads 0.5. Restart jumps back to 0 instead of reversing, so the ring always moves one way.
 */
@Composable
internal fun radarSweep(): Float {
    val sweep by rememberInfiniteTransition(label = "radar-sweep").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3_200, easing = LinearEasing), RepeatMode.Restart),
        label = "radar-sweep-progress",
    )
    // Reading the animated value here makes the caller's content recompose on each animation
    // frame.
    return sweep
}
