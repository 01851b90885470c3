/*
 * Builds the startup-check screen as one scrolling Compose list from a StartupSnapshot and a
 * checking flag, and sends each user action back through the callbacks without holding state of
 * its own. The list shows a title, a summary, a to-do card for sensors with no sample, and the
 * action buttons. When a snapshot exists it adds permission, radio/camera and sensor sections, and
 * each entry there is drawn by CheckRow. With a null snapshot only the title, the optional
 * progress note and the buttons appear.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvalin.analyzer.engine.StartupCheck
import com.syvalin.analyzer.engine.StartupCheckPolicy
import com.syvalin.analyzer.engine.StartupSnapshot
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

/**
 * A null snapshot means there are no results yet. Every snapshot-based section is skipped, and the
 * continue button stays disabled.
 */
@Composable
fun StartupCheckScreen(
    snapshot: StartupSnapshot?,
    checking: Boolean,
    guided: Boolean,
    onContinue: () -> Unit,
    onPermissions: () -> Unit,
    onSettings: () -> Unit,
    onRefresh: () -> Unit,
    onRadioSettings: (String) -> Unit
) {
    AnalyzerTheme {
        Surface(Modifier.fillMaxSize(), color = graphite) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Text("Kontrola startowa", color = cyan, style = MaterialTheme.typography.headlineSmall) }
                if (checking) item { Text("Sprawdzam uprawnienia, sensory i radia po kolei. Pomiń test, jeśli chcesz zacząć ręcznie.", color = muted) }
                if (snapshot != null) {
                    item {
                        // Counts sensors with at least one sample. For example, 12 sensors with 9
                        // sampled renders "12 sensorów · 9 z odczytem".
                        val withData = snapshot.sensors.count { it.samples > 0 }
                        Text("${snapshot.sensors.size} sensorów · $withData z odczytem", color = cyan, style = MaterialTheme.typography.titleLarge)
                        val granted = snapshot.permissions.count { it.state == StartupCheckPolicy.State.AVAILABLE }
                        // Integer division truncates, so 2500 ms shows as 2 s. The non-breaking
                        // space keeps the number and its unit on one line.
                        Text("Uprawnienia: $granted z ${snapshot.permissions.size} przyznanych · test ${snapshot.elapsedMs / 1_000}\u00a0s", color = onBackground)
                        // The branches are tested in order. Full sampling wins even while checking
                        // is true, then the in-progress text, and otherwise the incomplete-test
                        // warning.
                        Text(if (StartupCheckPolicy.allSampled(snapshot.sensors)) "Odczyt potwierdzony dla każdego sensora w wykazie Androida." else if (checking) "Zbieramy rzeczywiste próbki sensorów." else "Test niekompletny. Uruchom test ponownie. Brak próbki nie jest zaliczonym testem.", color = muted)
                        snapshot.error?.let { Text(it, color = warning) }
                        snapshot.warnings.forEach { Text(it, color = warning) }
                    }
                    // Sensors with zero samples feed the to-do card, and the card is emitted only
                    // when at least one exists.
                    val pending = snapshot.sensors.filter { it.samples == 0 }
                    if (pending.isNotEmpty()) item {
                        Card(colors = CardDefaults.cardColors(containerColor = surfaceHigh)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("DO WYKONANIA · ${pending.size} sensorów bez odczytu", color = warning, style = MaterialTheme.typography.titleMedium)
                            // Every NO_PERMISSION sensor falls into one shared permission step,
                            // whatever its own action. The others are grouped by action text, and
                            // a null action becomes an empty-string group. groupBy keeps
                            // first-occurrence order, so the numbering follows the sensor order.
                            // For example, pending sensors [A no-permission, B action X, C
                            // no-permission] give "1. Najpierw…" listing A, C and then "2. X"
                            // listing B.
                            pending.groupBy { if (it.state == StartupCheckPolicy.State.NO_PERMISSION) "Najpierw przyznaj wymagane uprawnienie." else it.action.orEmpty() }.entries.forEachIndexed { index, (action, sensors) -> Text("${index + 1}. $action", color = onBackground); Text(sensors.joinToString { it.label }, color = muted, style = MaterialTheme.typography.bodySmall) }
                            if (!checking) Text("Licznik uruchomi się dopiero po naciśnięciu przycisku poniżej.", color = muted)
                            // This triggers the same onRefresh as the main test button and is
                            // disabled while a check runs.
                            OutlinedButton(onClick = onRefresh, enabled = !checking, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), content = { Text(if (checking) "Aktualizuję status..." else "Ponów test po wykonaniu czynności") })
                        } }
                    }
                }
                item {
                    // Continuing requires all four conditions: the test is not running, a snapshot
                    // exists, the snapshot has no error, and every sensor is sampled. Warnings do
                    // not block it.
                    Button(onClick = onContinue, enabled = !checking && snapshot != null && snapshot.error == null && StartupCheckPolicy.allSampled(snapshot.sensors), modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = graphite), content = { Text("Przejdź do dashboardu") })
                    OutlinedButton(onClick = onPermissions, enabled = !checking, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), content = { Text("Nadaj brakujące uprawnienia") })
                    // Unlike the other actions, this button stays enabled during a check.
                    TextButton(onClick = onSettings, modifier = Modifier.fillMaxWidth(), content = { Text("Przejdź do Ustawień") })
                    // With a null snapshot the safe call yields null, which is not true, so the
                    // label reads "Rozpocznij test". An empty sensor list makes all() true and
                    // shows "Test ponowny".
                    OutlinedButton(onClick = onRefresh, enabled = !checking, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), content = { Text(if (checking) "W trakcie testu..." else if (snapshot?.sensors?.all { it.samples > 0 } == true) "Test ponowny" else "Rozpocznij test") })
                }
                if (snapshot != null) {
                    item { Text("UPRAWNIENIA", color = cyan, style = MaterialTheme.typography.titleMedium) }
                    // The section prefixes keep permission and interface ids apart from each
                    // other, because LazyColumn keys must be unique across the whole list.
                    items(snapshot.permissions, key = { item -> "permission-${item.id}" }) { CheckRow(it) }
                    item { Text("RADIA I KAMERA", color = cyan, style = MaterialTheme.typography.titleMedium) }
                    items(snapshot.interfaces, key = { item -> "interface-${item.id}" }) { check ->
                        CheckRow(check)
                        // The camera prefix is checked first. Ids matching no branch get no extra
                        // button, and each button passes the raw check id to onRadioSettings for
                        // the caller to route.
                        when {
                            check.id.startsWith("camera-") -> TextButton(onClick = { onRadioSettings(check.id) }) { Text("Wybierz ten aparat do skanu") }
                            check.id == "thermal" -> TextButton(onClick = { onRadioSettings(check.id) }) { Text("Uruchom termowizję producenta") }
                            check.id in setOf("wifi", "ble", "bt_classic", "nfc", "gnss", "cell") -> TextButton(onClick = { onRadioSettings(check.id) }) { Text("Otwórz ustawienia: ${check.label}") }
                        }
                    }
                    item { Text("CYFROWE CZUJNIKI", color = cyan, style = MaterialTheme.typography.titleMedium) }
                    items(snapshot.sensors, key = { it.id }) { CheckRow(it) }
                    // Each absent sensor name gets its own line with a suffix. An empty absent
                    // list shows the all-available sentence instead, and the note on external
                    // hardware is always shown.
                    item { Text("CZEGO TELEFON NIE UDOSTĘPNIA", color = cyan, style = MaterialTheme.typography.titleMedium); Text(if (snapshot.absent.isEmpty()) "Wszystkie podstawowe czujniki środowiskowe są dostępne." else snapshot.absent.joinToString("\n") { "$it · brak w wykazie Androida" }, color = muted); Text("Zewnętrzny odbiornik SDR oraz kamera termowizyjna z własnym interfejsem producenta wymagają osobnej integracji. Nie są zastępowane danymi z innych sensorów.", color = muted, modifier = Modifier.padding(top = 8.dp)) }
                }
            }
        }
    }
}

/**
 * Renders one StartupCheck as a card showing its label, state and detail, with a state-dependent
 * colour.
 */
@Composable
private fun CheckRow(check: StartupCheck) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(check.label, color = onBackground, style = MaterialTheme.typography.titleMedium)
            // Six states that need attention are drawn in warning colour and MISSING is muted. All
            // remaining states, AVAILABLE among them, fall to the else branch and show in cyan.
            Text(check.state.label, color = when (check.state) {
                StartupCheckPolicy.State.NO_PERMISSION, StartupCheckPolicy.State.ERROR, StartupCheckPolicy.State.DISABLED, StartupCheckPolicy.State.NO_SAMPLE, StartupCheckPolicy.State.EXTERNAL, StartupCheckPolicy.State.WAITING -> warning
                StartupCheckPolicy.State.MISSING -> muted
                else -> cyan
            }, style = MaterialTheme.typography.bodyLarge)
            Text(check.detail, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
