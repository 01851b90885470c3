/*
 * Renders a device search button above a titled details block of field and sound meters. Readings
 * come from a shared State map read during composition, so the meters recompose when that map
 * changes. Only three sensor keys reach SensorSection.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvalin.analyzer.engine.SensorReading

// Przycisk wyszukiwania urządzeń (aktywny tylko, gdy jest obsługa onDevices)
// oraz mierniki pola i dźwięku ograniczone do odczytów mag/audio/acoustic.
internal class DevicesItem(
    private val onDevices: (() -> Unit)?, private val running: Boolean,
    private val readingsState: State<Map<String, SensorReading>>,
) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() {
        // A null onDevices disables the button, and the ?.invoke in the click lambda matches that
        // nullable type.
        OutlinedButton({ onDevices?.invoke() }, Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = onDevices != null) {
            Icon(Icons.Default.Bluetooth, null); Spacer(Modifier.width(8.dp)); Text("Szukaj urządzeń BLE")
        }
        ResultDetails(
            "Mierniki pola i dźwięku",
            "Poziom sygnału, nie odległość ani pewność wykrycia",
        ) {
            // Keeps only the keys mag, audio and acoustic, matched exactly. For example, keys mag,
            // light and audio leave mag and audio, and a map with none of them passes an empty map
            // on.
            val filtered = readingsState.value.filterKeys { it in setOf("mag", "audio", "acoustic") }
            // The running flag goes to SensorSection unchanged.
            SensorSection(filtered, running)
        }
    }
}
