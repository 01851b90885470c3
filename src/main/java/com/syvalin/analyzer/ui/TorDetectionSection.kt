/*
 * Lists the detected sensor paths under a header counting the usable ones; each row gives the
 * label, a state word and an optional reason.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.SensorProbe
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.warning

/**
 * Each sensor path of this phone with its state; a null list means detection has not run.
 */
@Composable
internal fun TorDetectionSection(torDetection: List<SensorProbe.TorInfo>?) {
    // Null and empty differ: null shows the not-yet-run text and returns, while an empty list
    // shows "Gotowe tory: 0 z 0" with no rows.
    if (torDetection == null) {
        Text("Wykrywanie torów jeszcze nie działało.", color = muted, fontSize = 14.sp)
        return
    }
    // The count uses usable, not state, so two usable paths out of five read "Gotowe tory: 2 z 5".
    val usable = torDetection.count { it.usable }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Gotowe tory: $usable z ${torDetection.size}", color = cyan, fontSize = 14.sp)
        torDetection.forEach { tor ->
            val state = when (tor.state) {
                // This is a when expression over the enum with no else branch, so adding a
                // TorState value fails to compile until it gets a word here.
                SensorProbe.TorState.READY -> "gotowy"
                SensorProbe.TorState.NO_HARDWARE -> "brak w tym telefonie"
                SensorProbe.TorState.NO_PERMISSION -> "brak uprawnienia"
                SensorProbe.TorState.BLOCKED -> "zablokowany"
            }
            // The color follows usable, not the state word.
            Text("${tor.label} · $state", color = if (tor.usable) onBackground else warning, fontSize = 14.sp)
            tor.reason?.let { Text(it, color = muted, fontSize = 12.sp) }
        }
    }
}
