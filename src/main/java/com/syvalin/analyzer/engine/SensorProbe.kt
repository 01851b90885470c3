/*
 * Decides for each detection stream whether it can run right now and returns a TorInfo holding a
 * state and a Polish reason. detect walks SCAN_TOR_IDS in order and calls probe for each id. A
 * RuntimeException from one check leaves that stream in the list as BLOCKED rather than aborting
 * the whole list. usable then keeps only the READY entries. Permission answers come only from the
 * caller's lambda, while hardware features, module switches and the location toggle are queried
 * from system services.
 */
package com.syvalin.analyzer.engine

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build

/**
 * Hardware sensor probe. Checks, before a stream is activated, whether its
 * channel is available: the device feature, the module state (BT/WiFi/NFC
 * on?), and the runtime permission.
 */
object SensorProbe {

    /** The fixed catalog of detection streams, in probe order. */
    val SCAN_TOR_IDS = listOf(
        "mag", "environment", "wifi", "ble", "nfc",
        "audio", "ir", "baro_guard", "vibspectrum", "acscan_native",
        "lightwatch_native", "tripwire_native", "bt_classic", "cell", "magnet",
    )

    /** PL labels for the catalog ids. */
    private val LABELS = mapOf(
        "mag" to "Magnetometr (pole B w µT, wzmocniony programowo)",
        "environment" to "Otoczenie (ruch, światło, zbliżenie)",
        "wifi" to "Sieci Wi-Fi w otoczeniu",
        "ble" to "Urządzenia Bluetooth LE",
        "nfc" to "Znaczniki NFC",
        "audio" to "Mikrofon (nasłuch pasma)",
        "ir" to "Kamera (podczerwień / jasność)",
        "baro_guard" to "Barometr (zmiany ciśnienia)",
        "vibspectrum" to "Wibracje (spektrum akcelerometru)",
        "acscan_native" to "Zmiany pola magnetycznego",
        "lightwatch_native" to "Zmiany oświetlenia",
        "tripwire_native" to "Tripwire magnetyczny (zbliżenie)",
        "bt_classic" to "Urządzenia Bluetooth klasyczne",
        "cell" to "Stacje sieci komórkowej",
        "magnet" to "Magnetometr (pole w µT)",
    )

    /** Human label for a catalog id ([id] unchanged when not catalogued). */
    fun label(id: String): String = LABELS[id] ?: id

    /**
     * Only READY makes TorInfo.usable true; the other three states separate what the device cannot
     * do at all (NO_HARDWARE) from what a grant or a settings change could unlock.
     */
    enum class TorState {
        /** Ready to activate. */
        READY,

        /** The device LACKS the channel — nothing to request. */
        NO_HARDWARE,

        /** Channel exists but is locked by a missing permission. */
        NO_PERMISSION,

        /** Module switched off, disabled in the config, or could not be checked. */
        BLOCKED,
    }

    /**
     * Result for one id; reason stays null for READY entries built by ok and otherwise holds the
     * Polish explanation of the first gate that failed.
     */
    data class TorInfo(
        val id: String,
        val label: String,
        val state: TorState,
        val reason: String? = null,
    ) {
        /**
         * Derived from state on every read, so a copy with a different state stays consistent.
         */
        val usable: Boolean get() = state == TorState.READY
    }

    /**
     * Probe every catalogued stream. [permissionGranted] asks whether the app
     * holds the given permission.
     */
    fun detect(
        context: Context,
        permissionGranted: (String) -> Boolean,
    ): List<TorInfo> =
        SCAN_TOR_IDS.map { id ->
            try {
                // Within one id the first failing gate decides the state, e.g. a phone without
                // Wi-Fi reports NO_HARDWARE even if the location grant is also missing.
                probe(context, id, permissionGranted)
            } catch (e: RuntimeException) {
                // System-service calls may throw, for example a SecurityException, which is a
                // RuntimeException; the stream is then reported BLOCKED with the exception's
                // simple class name in the reason.
                TorInfo(
                    id,
                    label(id),
                    TorState.BLOCKED,
                    "nie udało się sprawdzić dostępu: ${e.javaClass.simpleName}",
                )
            }
        }

    /** Only the streams that are ready to deliver data. */
    fun usable(
        context: Context,
        permissionGranted: (String) -> Boolean,
    ): List<TorInfo> = detect(context, permissionGranted).filter { it.usable }

    /**
     * Checks one id through an ordered chain of gates, stopping at the first that fails: product
     * config, hardware feature, permission, module switch, and the system location toggle, as far
     * as the id uses each of them.
     */
    private fun probe(
        context: Context,
        id: String,
        permissionGranted: (String) -> Boolean,
    ): TorInfo {
        val label = label(id)
        // Streams turned off in the product config.
        if (!AppConfig.enabled(context, id)) {
            // The config gate runs before any hardware check, so a disabled stream reports BLOCKED
            // even on a device that lacks the sensor.
            return TorInfo(id, label, TorState.BLOCKED, "tor wyłączony w konfiguracji produktu")
        }
        // If the SensorManager is unavailable, sm is null and hasSensor answers false, so
        // sensor-based streams report NO_HARDWARE instead of throwing.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val pm = context.packageManager

        // Every catalog id has its own branch here; the final else returns READY only for ids
        // outside SCAN_TOR_IDS.
        return when (id) {
            "mag", "environment", "acscan_native", "magnet", "tripwire_native" -> {
                // Magnetic streams need a magnetometer (calibrated or uncalibrated);
                // environment needs any one of its sensors.
                when (id) {
                    "mag" -> if (hasSensor(sm, Sensor.TYPE_MAGNETIC_FIELD) ||
                        hasSensor(sm, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
                    ) {
                        ok(id, label)
                    } else {
                        missing(id, label, "brak magnetometru")
                    }
                    "environment" -> if (Capabilities.ENVIRONMENT_SENSOR_IDS.any { hasSensor(sm, it.type) }) {
                        ok(id, label)
                    } else {
                        missing(id, label, "ten telefon nie ma czujników środowiskowych (magnes/ruch/światło)")
                    }
                    else -> if (hasSensor(sm, Sensor.TYPE_MAGNETIC_FIELD) ||
                        hasSensor(sm, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
                    ) {
                        // acscan_native, magnet and tripwire_native use the same test as mag,
                        // accepting either the calibrated or the uncalibrated magnetometer type.
                        ok(id, label)
                    } else {
                        missing(id, label, "brak magnetometru")
                    }
                }
            }
            "ir" -> when {
                // Either feature flag counts as having a camera; NO_HARDWARE results only when
                // both are missing.
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                    !pm.hasSystemFeature("android.hardware.camera") ->
                    missing(id, label, "brak aparatu")
                // The camera grant is read directly through the lambda, giving the same
                // NO_PERMISSION state that probeNeeds builds.
                !permissionGranted(Manifest.permission.CAMERA) ->
                    TorInfo(id, label, TorState.NO_PERMISSION, "wymaga zgody na aparat")
                else -> ok(id, label)
            }
            "nfc" -> when {
                !pm.hasSystemFeature(PackageManager.FEATURE_NFC) ->
                    missing(id, label, "brak czytnika NFC")
                // Comparing with != true puts a null adapter and a switched-off one into the same
                // BLOCKED result.
                NfcAdapter.getDefaultAdapter(context)?.isEnabled != true ->
                    probeDisabled(id, label, "włącz NFC w ustawieniach telefonu")
                else -> ok(id, label)
            }
            "cell" -> when {
                // Telephony hardware is checked before any permission, so a device without a modem
                // never reports a missing location grant.
                !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ->
                    missing(id, label, "brak modemu komórkowego")
                // Fine location is required to read cells.
                !probePermission(permissionGranted, Manifest.permission.ACCESS_FINE_LOCATION) ->
                    probeNeeds(id, label, "wymaga dokładnej lokalizacji do odczytu komórek")
                // Up to Pie READ_PHONE_STATE is required as well.
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    !probePermission(permissionGranted, Manifest.permission.READ_PHONE_STATE) ->
                    probeNeeds(id, label, "wymaga zgody na stan telefonu")
                // The system location toggle must be on, not just the runtime grant.
                !probeLocationOn(context) ->
                    probeDisabled(id, label, "włącz lokalizację systemową do odczytu komórek")
                else -> ok(id, label)
            }
            "wifi" -> when {
                // Wi-Fi order: feature, fine-location grant, Wi-Fi switch, then the system
                // location toggle; a granted permission with location switched off still yields
                // BLOCKED.
                !pm.hasSystemFeature(PackageManager.FEATURE_WIFI) ->
                    missing(id, label, "brak modułu Wi-Fi")
                !probePermission(permissionGranted, Manifest.permission.ACCESS_FINE_LOCATION) ->
                    probeNeeds(id, label, "wymaga dokładnej lokalizacji do odczytu sieci")
                // Queried through the application context; a null WifiManager is treated like
                // Wi-Fi switched off and reports BLOCKED.
                context.applicationContext.getSystemService(WifiManager::class.java)
                    ?.isWifiEnabled != true ->
                    probeDisabled(id, label, "włącz Wi-Fi w ustawieniach telefonu")
                // Scans also need the system location toggle on.
                !probeLocationOn(context) ->
                    probeDisabled(id, label, "włącz lokalizację systemową do skanowania Wi-Fi")
                else -> ok(id, label)
            }
            "audio" -> when {
                // Microphone feature first, then the RECORD_AUDIO grant; audio has no module
                // switch to check.
                !pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ->
                    missing(id, label, "brak mikrofonu")
                !permissionGranted(Manifest.permission.RECORD_AUDIO) ->
                    TorInfo(id, label, TorState.NO_PERMISSION, "wymaga zgody na mikrofon")
                else -> ok(id, label)
            }
            "vibspectrum" -> if (hasSensor(sm, Sensor.TYPE_ACCELEROMETER)) {
                ok(id, label)
            } else {
                // Only the default accelerometer is checked; its absence is NO_HARDWARE with
                // nothing to request.
                missing(id, label, "brak akcelerometru")
            }
            "baro_guard" -> if (hasSensor(sm, Sensor.TYPE_PRESSURE)) {
                ok(id, label)
            } else {
                missing(id, label, "brak barometru")
            }
            "lightwatch_native" -> if (hasSensor(sm, Sensor.TYPE_LIGHT)) {
                ok(id, label)
            } else {
                missing(id, label, "brak czujnika światła")
            }
            "ble", "bt_classic" -> {
                // ble and bt_classic share one chain and differ only in the required feature flag
                // and the module name used in the reason.
                val feature = if (id == "ble") {
                    PackageManager.FEATURE_BLUETOOTH_LE
                } else {
                    PackageManager.FEATURE_BLUETOOTH
                }
                val kind = if (id == "ble") "Bluetooth LE" else "Bluetooth"
                when {
                    !pm.hasSystemFeature(feature) -> missing(id, label, "brak modułu $kind")
                    // From API S both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; on
                    // older releases this gate is skipped entirely.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        !probePermission(
                            permissionGranted,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                        ) ->
                        probeNeeds(id, label, "wymaga zgody na urządzenia w pobliżu")
                    // Fine location is required on every API level here, even after the
                    // nearby-devices grant has passed.
                    !probePermission(permissionGranted, Manifest.permission.ACCESS_FINE_LOCATION) ->
                        probeNeeds(id, label, "wymaga dokładnej lokalizacji do pełnego odbioru beaconów")
                    // A null BluetoothManager or adapter compares unequal to true and is reported
                    // the same as Bluetooth switched off.
                    context.getSystemService(BluetoothManager::class.java)
                        ?.adapter?.isEnabled != true ->
                        probeDisabled(id, label, "włącz Bluetooth w ustawieniach telefonu")
                    !probeLocationOn(context) ->
                        probeDisabled(id, label, "włącz lokalizację systemową do pełnego skanu Bluetooth")
                    else -> ok(id, label)
                }
            }
            else -> ok(id, label)
        }
    }

    /**
     * Builds the NO_PERMISSION result for the gates that probePermission checks.
     */
    private fun probeNeeds(id: String, label: String, reason: String): TorInfo =
        TorInfo(id, label, TorState.NO_PERMISSION, reason)

    /**
     * A present but unusable module maps to BLOCKED, the same state as a config-disabled stream;
     * only the reason tells them apart.
     */
    private fun probeDisabled(id: String, label: String, reason: String): TorInfo =
        TorInfo(id, label, TorState.BLOCKED, reason)

    /**
     * Whether the SYSTEM location toggle is on — a different gate from the
     * runtime grant.
     */
    private fun probeLocationOn(context: Context): Boolean {
        // Without a LocationManager the toggle counts as off, so every location-dependent stream
        // reports BLOCKED.
        val lm = context.getSystemService(LocationManager::class.java) ?: return false
        // From API P there is one system switch; below it the toggle counts as on when either the
        // GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * True when a default sensor of the type exists; a null manager always gives false.
     */
    private fun hasSensor(sm: SensorManager?, type: Int): Boolean =
        sm?.getDefaultSensor(type) != null

    /**
     * No reason is passed, so READY entries carry null.
     */
    private fun ok(id: String, label: String) = TorInfo(id, label, TorState.READY)

    /**
     * NO_HARDWARE marks a channel the device lacks, with why stored as the reason.
     */
    private fun missing(id: String, label: String, why: String): TorInfo =
        TorInfo(id, label, TorState.NO_HARDWARE, why)

    /** True only when EVERY given permission is granted. */
    private fun probePermission(
        permissionGranted: (String) -> Boolean,
        vararg permissions: String,
    ): Boolean = permissions.all(permissionGranted)
}
