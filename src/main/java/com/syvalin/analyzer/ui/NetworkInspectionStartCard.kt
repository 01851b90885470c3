/*
 * Renders the card where the user confirms consent and then starts or stops a network inspection.
 * The caller owns the consent flag and the start action, while stopping goes straight to the
 * session. Everything else shown (stage, detail, countdown, counts, truncation and failed
 * channels) is read from the state passed in on each recomposition.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvalin.analyzer.engine.network.NetworkInspectionSession
import com.syvalin.analyzer.engine.network.NetworkInspectionStage
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

@Composable
internal fun LazyItemScope.NetworkInspectionStartCard(
    running: Boolean,
    state: NetworkInspectionState,
    session: NetworkInspectionSession,
    authorized: Boolean,
    onAuthorizedChange: (Boolean) -> Unit,
    onStart: () -> Unit,
) {
    Card(colors = CardDefaults.cardColors(surfaceHigh)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("2. Potwierdź i rozpocznij", color = onBackground, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth()) {
                // Disabled while running, so the consent flag cannot change during an inspection.
                Checkbox(authorized, onAuthorizedChange, enabled = !running)
                Text("To moja sieć albo mam zgodę na sprawdzenie jej urządzeń.", Modifier.weight(1f).padding(top = 12.dp), color = onBackground)
            }
            Text(stageLabel(state.stage), color = cyan, fontSize = 18.sp)
            Text(state.detail, color = onBackground)
            if (running) {
                Text("Pozostało ${state.remainingSeconds} s", color = onBackground)
                // Progress is based on the 30-second inspection window
                LinearProgressIndicator({ 1f - state.remainingSeconds / 30f }, Modifier.fillMaxWidth(), color = cyan)
                Text("Postęp czasu, nie procent bezpieczeństwa.", color = muted)
            }
            // While running, the button is always enabled because it then acts as stop. Otherwise
            // it needs consent and a stage other than the three blocking ones, e.g. authorized in
            // NEED_WIFI stays disabled.
            val canStart = running || (authorized && state.stage !in setOf(NetworkInspectionStage.NEED_WIFI, NetworkInspectionStage.VPN_BLOCKED, NetworkInspectionStage.UNSUPPORTED))
            // The same button stops through the session or delegates starting to the caller,
            // chosen by the running flag.
            Button({ if (running) session.stop() else onStart() }, Modifier.fillMaxWidth(), enabled = canStart) { NetworkInspectionButtonLabel(running) }
            Text("Uruchomione kanały: ${state.startedTypes.size}. Zaobserwowane usługi: ${state.services.size}.", color = muted)
            if (state.truncated) Text("Osiągnięto limit 128 usług; raport jest ograniczony.", color = warning)
            // Each failed channel gets its own warning line, and an empty map shows none.
            for ((type, reason) in state.failedTypes)
                Text("$type: $reason — kanał ograniczony lub niedostępny.", color = warning)
        }
    }
}
