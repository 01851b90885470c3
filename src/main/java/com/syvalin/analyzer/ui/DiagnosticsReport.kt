/*
 * Assembles a DiagnosticsData snapshot by probing device capabilities, loading the stored
 * calibration profile and checking runtime permissions. It turns each of these into a Polish
 * status text plus a count, total and fraction. collect keeps no state of its own, so each call
 * reads everything afresh.
 */
package com.syvalin.analyzer.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.Capabilities
import com.syvalin.analyzer.engine.calibration.CalibrationProfileStore
import com.syvalin.analyzer.engine.calibration.CalibrationState

internal object DiagnosticsReport {
    /** Collects launch, build, permission, hardware and calibration status on the device. */
    fun collect(context: Context): DiagnosticsData {
        // Capabilities with ids usb, emfprobe and nljd are dropped first, so they count toward
        // neither the hardware text nor its progress.
        val capabilities = Capabilities.probe(context).filter { it.id !in setOf("usb", "emfprobe", "nljd") }
        val missingHardware = Capabilities.missingCount(capabilities)
        val constrainedHardware = Capabilities.limitedCount(capabilities)
        val profile = CalibrationProfileStore.load(context)
        // Only NOISE_PROFILED or RESPONSE_VERIFIED channels count as measured; a null profile
        // gives 0.
        val measuredChannels = profile?.channels?.values?.count {
            it.state == CalibrationState.NOISE_PROFILED || it.state == CalibrationState.RESPONSE_VERIFIED
        } ?: 0
        // BLUETOOTH_SCAN is added only from API 31, so the permission total is 4 there and 3 on
        // older versions.
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO to "Mikrofon")
            add(Manifest.permission.CAMERA to "Kamera")
            add(Manifest.permission.ACCESS_FINE_LOCATION to "Lokalizacja/Wi-Fi/BLE")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_SCAN to "Bluetooth skan")
        }
        val grantedPermissions = permissions.count { ContextCompat.checkSelfPermission(context, it.first) == PackageManager.PERMISSION_GRANTED }
        // Kept at least 1 so the hardware progress never divides by zero when no capability
        // remains.
        val hardwareTotal = capabilities.size.coerceAtLeast(1)
        // Example: 6 capabilities with 1 missing and 2 limited give 3 ready and a progress of 0.5.
        val hardwareReady = (capabilities.size - missingHardware - constrainedHardware).coerceAtLeast(0)
        // A null profile falls back to 4 channels, so calibration reads 0 of 4.
        val calibrationTotal = profile?.channels?.size ?: 4
        return DiagnosticsData(
            launch = "OK — raport zebrano lokalnie na uruchomionym ekranie",
            build = runCatching {
                // Any exception from reading package info is caught by runCatching and replaced
                // with the NIEZNANY text.
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                "OK — ${info.versionName ?: "nieznana wersja"} / API ${Build.VERSION.SDK_INT}"
            }.getOrDefault("NIEZNANY — nie odczytano metadanych pakietu"),
            permissions = permissions.map { (permission, label) ->
                val ok = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                PermissionLine(label, if (ok) "OK — przyznane" else "BRAK — kanał nie wykona pełnego pomiaru")
            },
            hardware = "${capabilities.size - missingHardware - constrainedHardware} działających deklaracji, $constrainedHardware ograniczonych, $missingHardware brakujących; wymaga pomiaru runtime",
            calibration = when {
                // Branches are tried in order; in the last one, for example, 3 measured channels
                // of which 1 is RESPONSE_VERIFIED report a confirmed response for 1 channel.
                profile == null -> "BRAK — uruchom samokalibrację telefonu"
                measuredChannels == 0 -> "NIEPEŁNY — zapis istnieje, ale żaden kanał nie ma profilu szumu"
                else -> "$measuredChannels kanałów sprofilowanych lokalnie; odpowiedź na bodziec: " +
                    profile.channels.values.count { it.state == CalibrationState.RESPONSE_VERIFIED }
                        .let { if (it > 0) "potwierdzona (kanałów: $it)" else "niepotwierdzona" }
            },
            permissionProgress = grantedPermissions.toFloat() / permissions.size.coerceAtLeast(1),
            permissionGranted = grantedPermissions,
            permissionTotal = permissions.size,
            hardwareProgress = hardwareReady.toFloat() / hardwareTotal,
            hardwareReady = hardwareReady,
            hardwareTotal = hardwareTotal,
            calibrationProgress = measuredChannels.toFloat() / calibrationTotal.coerceAtLeast(1),
            calibratedChannels = measuredChannels,
            calibrationTotal = calibrationTotal,
        )
    }
}
