/*
 * Lists the current verdict's alerts under a warning-coloured header that carries their count. The
 * verdict is read from the State during composition, so each new Verdict redraws the list.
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
import com.syvalin.analyzer.engine.Verdict
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

/**
 * The verdict's alerts, one card each: what, where, how strong and what to do. Nothing is drawn
 * while there is no alert.
 */
@Composable
internal fun AlertsContent(verdictState: State<Verdict>) {
    // Reading .value here subscribes this composable to the State, so a new Verdict recomposes it.
    val alerts = verdictState.value.alerts
    // Returns before any layout, so an empty list leaves no header and no empty Column.
    if (alerts.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("ALERTY · ${alerts.size}", color = warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // A plain forEach in a Column composes every alert at once, in list order, with no lazy
        // list.
        alerts.forEach { alert ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(alert.what, color = onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Location and strength share one warning-coloured line, joined by a middle
                    // dot.
                    Text("${alert.where} · ${alert.strength}", color = warning, fontSize = 13.sp)
                    Text(alert.action, color = muted, fontSize = 13.sp)
                }
            }
        }
    }
}
