/*
 * Shows a countdown of an estimated duration, measured from a start time, with a label, an mm:ss
 * readout and a progress bar. A LaunchedEffect keyed on startMs polls the clock every 250 ms into
 * the elapsed state, and each update recomposes the remaining time and the bar. Once the estimate
 * runs out, both texts switch to an overrun message.
 */
package com.syvalin.analyzer.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import kotlinx.coroutines.delay

@Composable
fun EstimatedCountdown(
    durationMs: Long,
    startMs: Long,
) {
    // Kept across recompositions; a new startMs restarts the loop, which overwrites this value on
    // its first pass.
    var elapsed by remember { mutableLongStateOf(0L) }
    LaunchedEffect(startMs) {
        while (true) {
            // startMs must come from SystemClock.elapsedRealtime, or the difference mixes clocks;
            // a start in the future clamps to 0.
            elapsed = (SystemClock.elapsedRealtime() - startMs).coerceAtLeast(0L)
            delay(250)
        }
    }
    val remainingMs = (durationMs - elapsed).coerceAtLeast(0L)
    // Rounded up so the display only reaches 00:00 once the estimate has fully elapsed
    val remainingSec = (remainingMs + 999) / 1000
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(
            if (remainingSec > 0) "Szacowany czas do końca" else "Pomiar trwa dłużej niż szacowano",
            color = muted,
            fontSize = 12.sp,
        )
        // For example, 125 000 ms remaining becomes 125 s, shown as 02:05; above 99 minutes the
        // minutes field grows past two digits.
        Text(
            if (remainingSec > 0) {
                "%02d:%02d".format(remainingSec / 60, remainingSec % 60)
            } else {
                "Oczekiwanie na wynik…"
            },
            color = cyan,
            fontFamily = FontFamily.Monospace,
            fontSize = 22.sp,
        )
        // A durationMs of 0 or less is divided as 1, so the ratio stays finite.
        LinearProgressIndicator(
            progress = {
                // Capped below 1 so the bar never looks finished before the result arrives
                (elapsed.toFloat() / durationMs.coerceAtLeast(1)).coerceIn(0f, 0.99f)
            },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = cyan,
            trackColor = graphite,
        )
    }
}
