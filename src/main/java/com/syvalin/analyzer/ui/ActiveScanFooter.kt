/*
 * Provides the countdown and the stop control for a running scan. rememberScanRemaining keeps a
 * Long state that an effect, keyed on the start time, rewrites from ScanSession.remainingMs.
 * ActiveScanFooter reads either that state or one handed in by a card on the same screen, so both
 * show one value. A null start time means the scan is still starting: no updates run and the
 * footer shows a starting label in place of the time.
 */
package com.syvalin.analyzer.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.danger
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.surfaceHigh
import kotlinx.coroutines.delay

/**
 * Time left in the running scan, refreshed every 250 ms from elapsedRealtime. Without a start
 * time it holds the full session length.
 */
@Composable
internal fun rememberScanRemaining(startedAtMs: Long?): MutableLongState {
    // remember keeps the state across recompositions. It starts at the full duration, so the first
    // frame shows the whole session before any update.
    val remaining = remember { mutableLongStateOf(ScanSession.DURATION_MS) }
    // A new start time cancels the old loop and begins a new one. When the key is null, the body
    // never loops and the value is left as it was.
    LaunchedEffect(startedAtMs) {
        // startedAtMs cannot change inside the effect, so the loop ends only when the effect is
        // cancelled, on a key change or on leaving composition.
        while (startedAtMs != null) {
            remaining.longValue = ScanSession.remainingMs(startedAtMs, SystemClock.elapsedRealtime())
            // Cancellation of the effect takes hold at this suspension point.
            delay(250)
        }
    }
    return remaining
}

/**
 * Pinned below the list while a scan runs: the time left and the stop, whatever the scroll.
 * [remaining] is the countdown of a card on the same screen, when there is one.
 */
@Composable
internal fun ActiveScanFooter(
    scanStartedAtMs: Long?,
    onStop: () -> Unit,
    sensorQuery: String? = null,
    remaining: MutableLongState = rememberScanRemaining(scanStartedAtMs),
) {
    Surface(Modifier.fillMaxWidth(), color = surfaceHigh) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            sensorQuery?.let { Text(it, color = muted, fontSize = 13.sp) }
            // Until a start time exists the held value says nothing about this scan, so
            // "Uruchamianie…" is shown in its place.
            Text(
                if (scanStartedAtMs == null) "Uruchamianie…" else "Pozostało ${ScanSession.remainingLabel(remaining.longValue)}",
                color = cyan,
                fontSize = 16.sp,
                fontFamily = FontFamily.Monospace,
            )
            // At least 48 dp tall, so the stop stays an easy touch target.
            Button(
                onStop,
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = danger, contentColor = graphite),
            ) { Text("Zatrzymaj skanowanie", fontWeight = FontWeight.Bold) }
        }
    }
}
