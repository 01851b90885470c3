/*
 * Draws the card that opens the two inspections, each through a full-width outlined button of at
 * least 48 dp. enabled gates both buttons. The devices button also needs a non-null handler. busy
 * adds only a note that the network check runs apart from the scan; it changes no button.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * The two separate areas: services on this Wi-Fi network and the radio devices nearby. Both
 * buttons are off while [enabled] is false (during calibration); a null [onDevices] turns off
 * the devices button alone.
 */
@Composable
internal fun AreasCard(busy: Boolean, onNetwork: () -> Unit, onDevices: (() -> Unit)?, enabled: Boolean) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Obszary", color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // onNetwork is not nullable, so it is passed straight in as the click handler.
            OutlinedButton(onNetwork, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) {
                Text("Usługi w tej sieci Wi-Fi")
            }
            // OutlinedButton needs a non-null onClick, so the nullable handler is wrapped with
            // ?.invoke(). While onDevices is null the button is disabled, and a disabled button
            // does not fire its click.
            OutlinedButton({ onDevices?.invoke() }, Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = enabled && onDevices != null) {
                Text("Urządzenia radiowe w pobliżu")
            }
            // Shown only while busy is true; the buttons stay gated by enabled alone.
            if (busy) Text("Sprawdzanie sieci działa osobno od skanu.", color = muted, fontSize = 13.sp)
        }
    }
}
