/*
 * Lists the manual steps held by the collector as one card each. Every card shows the title,
 * instruction and reason, then either two declare buttons or the recorded declaration. The list
 * comes from collector.manualActions, collected as Compose state. Each button passes its action id
 * and the chosen state to collector.declareUserAction, and a card changes only when that flow
 * emits an updated map.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ManualActionState
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * The steps the phone cannot check by itself. Only the user declares them done or skipped.
 */
@Composable
internal fun ManualActionsContent(collector: Collector) {
    // collectAsState recomposes this list whenever the flow emits, so a declaration shows up once
    // the collector publishes it.
    val actions by collector.manualActions.collectAsState()
    // Cards follow the iteration order of the map's values.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { actions.values.forEach { action ->
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(action.title, color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(action.instruction, color = onBackground, fontSize = 14.sp)
                Text(action.reason, color = muted, fontSize = 13.sp)
                when (action.state) {
                    // The buttons exist only in the WAITING state. After a declaration they are
                    // replaced by a fixed text, and this screen offers no way to undo it.
                    ManualActionState.WAITING -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons have weight 1, so they split the row evenly.
                        OutlinedButton({ collector.declareUserAction(action.id, ManualActionState.USER_CONFIRMED) }, Modifier.weight(1f)) {
                            Text("Wykonałem")
                        }
                        OutlinedButton({ collector.declareUserAction(action.id, ManualActionState.SKIPPED) }, Modifier.weight(1f)) {
                            Text("Pomiń")
                        }
                    }
                    ManualActionState.USER_CONFIRMED -> Text("Zadeklarowano: wykonane", color = cyan, fontSize = 14.sp)
                    ManualActionState.SKIPPED -> Text("Zadeklarowano: pominięte", color = muted, fontSize = 14.sp)
                }
            }
        }
    } }
}
