/*
 * Builds the network screen as one lazy list: fixed items for the header, the Wi-Fi step and the
 * start card, then one card per discovered service. Everything shown comes from the parameters,
 * and this code keeps no state of its own. Changes go out through the callbacks, the session or
 * the launcher it is given. The running flag disables the Wi-Fi button and is also passed to the
 * start card.
 */
package com.syvalin.analyzer.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.network.NetworkInspectionSession
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

/**
 * The NETWORK screen's body: header, step 1 (Wi-Fi through the system panel), step 2 (consent
 * and the 30 s inspection) and the services found.
 */
@Composable
internal fun NetworkInspectionContent(
    session: NetworkInspectionSession,
    onBack: () -> Unit,
    state: NetworkInspectionState,
    wifiPanelLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    privacyConfirmed: Boolean,
    onPrivacyConfirmedChange: (Boolean) -> Unit,
    running: Boolean,
    onStart: () -> Unit,
    settingsError: String?,
    onSettingsErrorChange: (String?) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header is a LazyItemScope extension, so it must be called inside an item. The Column
        // stacks its button and texts vertically.
        item { Column { NetworkInspectionHeader(session, onBack) } }
        item {
            Card(colors = CardDefaults.cardColors(surfaceHigh)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("1. Połącz Wi-Fi", color = onBackground, fontWeight = FontWeight.Bold)
                    Text(state.networkLabel, color = cyan)
                    // The system's Wi-Fi panel (Android 10+) or the Wi-Fi settings; coming back
                    // refreshes the session through the launcher's result.
                    OutlinedButton(
                        {
                            // Clears any earlier error before each attempt, so an old message does
                            // not stay after a launch that works.
                            onSettingsErrorChange(null)
                            // Settings.Panel.ACTION_WIFI exists from API 29 (Q). Older releases
                            // get the full Wi-Fi settings screen instead.
                            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Intent(Settings.Panel.ACTION_WIFI)
                            else Intent(Settings.ACTION_WIFI_SETTINGS)
                            // launch can throw, for example ActivityNotFoundException when nothing
                            // handles the intent. The failure becomes the message shown below
                            // instead of a crash.
                            runCatching { wifiPanelLauncher.launch(intent) }
                                .onFailure { onSettingsErrorChange("Nie udało się otworzyć ustawień Wi-Fi. Połącz sieć w ustawieniach telefonu.") }
                        },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !running,
                    ) { Text("Otwórz ustawienia Wi-Fi") }
                    // A null error renders nothing.
                    settingsError?.let { Text(it, color = warning) }
                }
            }
        }
        // The consent pair is passed as privacyConfirmed and onPrivacyConfirmedChange and appears
        // in the start card as authorized.
        item { NetworkInspectionStartCard(running, state, session, privacyConfirmed, onPrivacyConfirmedChange, onStart) }
        // The heading appears only when there is at least one service, so an empty result shows no
        // heading.
        if (state.services.isNotEmpty()) {
            item { Text("Usługi znalezione w tej sieci", color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }
        // Keys use the service id. Ids must be unique within services because LazyColumn rejects
        // duplicate keys, and stable keys keep each card tied to its service when the list
        // changes.
        items(state.services, key = { it.id }) { service ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(surfaceHigh)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A blank or whitespace-only name falls back to "bez nazwy".
                    Text(service.name.ifBlank { "bez nazwy" }, color = onBackground, fontWeight = FontWeight.SemiBold)
                    Text(service.type, color = cyan, fontSize = 13.sp)
                    // Addresses are joined with ", ", and an empty list becomes "adres nieznany".
                    // The port is appended only when it is not null, so port 8009 adds " · port
                    // 8009".
                    Text(
                        service.addresses.joinToString().ifBlank { "adres nieznany" } + (service.port?.let { " · port $it" } ?: ""),
                        color = muted,
                        fontSize = 13.sp,
                    )
                    // A service that disappeared before the end stays in the list with this note.
                    if (!service.presentAtEnd) Text("Zniknęła przed końcem badania.", color = muted, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Label of the start card's toggle button. It shows the stop text while running and the start text
 * otherwise, matching what a tap does.
 */
@Composable
internal fun NetworkInspectionButtonLabel(running: Boolean) {
    Text(if (running) "Zatrzymaj" else "Rozpocznij sprawdzanie")
}
