/*
 * Builds the channel-access section of the report: it counts observed devices by transport, checks
 * runtime permissions and renders one row per channel. The Wi-Fi and Bluetooth rows check the
 * fine-location grant before looking at device counts. The NFC row shows fixed text with no check.
 */
package com.syvalin.analyzer.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.RadioTransport

@Composable
fun LazyItemScope.ChannelAccessItem(devices: List<ObservedDevice>, context: Context) {
    ReportSection("Stan dostępu do kanałów") {
        val wifi = devices.count { it.observation.transport == RadioTransport.WIFI }
        // Every transport other than WIFI is counted as Bluetooth, so any other transport value
        // would be added to this count too.
        val ble = devices.count { it.observation.transport != RadioTransport.WIFI }
        val location = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        ReportRow("Lokalizacja", if (location) "✔ przyznana — ta zgoda otwiera też Wi-Fi i Bluetooth" else "⛔ BRAK — bez niej Wi-Fi i Bluetooth nie zadziałają")
        // Location is checked first, so 3 Wi-Fi devices with location denied still show the
        // no-access text.
        ReportRow("Wi-Fi", if (!location) "⛔ brak dostępu — Android wymaga do skanu zgody na lokalizację" else if (wifi > 0) "✔ działa — $wifi punktów dostępowych w tej sesji" else "✔ dostęp jest — brak punktów dostępowych w tej sesji")
        ReportRow("Bluetooth", if (!location) "⛔ brak dostępu — Android wymaga do skanu zgody na lokalizację" else if (ble > 0) "✔ działa — $ble urządzeń w tej sesji" else "✔ dostęp jest — brak urządzeń w tej sesji")
        ReportRow("NFC", "✔ moduł zadeklarowany — Android nie ma dla NFC osobnej zgody")
        ReportRow("Mikrofon", if (isGranted(context, Manifest.permission.RECORD_AUDIO)) "✔ przyznana" else "⛔ BRAK")
        ReportRow("Kamera", if (isGranted(context, Manifest.permission.CAMERA)) "✔ przyznana" else "⛔ BRAK")
    }

}

/**
 * True only when the context holds the permission right now; it runs again on each recomposition.
 */
private fun isGranted(context: Context, permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
