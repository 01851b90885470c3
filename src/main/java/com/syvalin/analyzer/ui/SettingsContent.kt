/*
 * Draws the settings card: two navigation buttons, an optional startup-check button, a button that
 * starts MonitorService as a foreground service, and a note about it. The startup-check and
 * monitoring buttons are disabled while scanOrCalibrating is true, and the caller decides what
 * that flag covers.
 */
package com.syvalin.analyzer.ui

import android.content.Intent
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.service.MonitorService
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * Settings, this phone's sensors, the startup check again, and background monitoring. The monitor
 * service cannot start during a scan or calibration, which own the sensors; calibration stops it.
 */
@Composable
internal fun SettingsContent(
    onSettings: () -> Unit,
    onInventory: () -> Unit,
    scanOrCalibrating: Boolean,
    onStartupCheck: (() -> Unit)? = null,
) {
    // The composition's context is captured so the click lambda can start the service from it.
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Ustawienia", color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Both navigation buttons stay enabled in every state and keep the same 48 dp minimum
            // height as the other buttons here.
            OutlinedButton(onSettings, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Czułość i kalibracja") }
            OutlinedButton(onInventory, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Moje czujniki") }
            // Callers that pass no callback get no startup-check button at all, since the default
            // is null.
            if (onStartupCheck != null) {
                OutlinedButton(onStartupCheck, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !scanOrCalibrating) {
                    Text("Kontrola startowa")
                }
            }
            // ContextCompat.startForegroundService does a foreground start on Android 8 and later
            // and a plain startService before that; the platform then requires the service to call
            // startForeground promptly.
            OutlinedButton(
                { ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java)) },
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !scanOrCalibrating,
            ) { Text("Monitorowanie w tle") }
            Text("Monitorowanie w tle pokazuje wynik w powiadomieniu. Kalibracja je zatrzymuje.", color = muted, fontSize = 13.sp)
        }
    }
}
