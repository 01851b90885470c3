/*
 * Inspects the device at startup by working out which runtime permissions its hardware needs,
 * reporting the state of radios, microphone, cameras and location, and briefly listening to every
 * sensor that is not an excluded motion type to see whether it delivers valid samples. The entry
 * point scan gathers the interface and permission rows once, then registers one listener per
 * sensor probe and polls the probes every 250 ms. On each poll, buildSnapshot turns the probes
 * into a StartupSnapshot. The helpers requiredPermissions, granted, permissionLabel and row are
 * shared by the permission rows, the sensor rows and the interface rows, so a permission decision
 * made in one place shows up the same way in all three.
 */
package com.syvalin.analyzer.engine

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Runtime checks use Android APIs only; no simulated value is ever introduced. */
object StartupDiagnostics {
    /**
     * Default sampling time for scan, and also the lowest value scan accepts.
     */
    const val SAMPLE_WINDOW_MS = 2_500L

    /**
     * Returns each permission at most once, because the mutable set drops duplicates and keeps
     * insertion order; for example, Wi-Fi and GPS both add fine location, yet it appears once, and
     * several sensors mapping to the same permission collapse to a single entry.
     */
    fun requiredPermissions(context: Context): Array<String> {
        val out = mutableSetOf<String>()
        val pm = context.packageManager
        if (hasFeature(pm, PackageManager.FEATURE_CAMERA_ANY)) out += Manifest.permission.CAMERA
        if (hasFeature(pm, PackageManager.FEATURE_MICROPHONE)) out += Manifest.permission.RECORD_AUDIO
        // Any one of the four radio features is enough to request both fine and coarse location.
        if (hasFeature(pm, PackageManager.FEATURE_WIFI) || hasFeature(pm, PackageManager.FEATURE_BLUETOOTH) ||
            hasFeature(pm, PackageManager.FEATURE_TELEPHONY) || hasFeature(pm, PackageManager.FEATURE_LOCATION_GPS)) {
            out += Manifest.permission.ACCESS_FINE_LOCATION
            out += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // The Bluetooth runtime permissions exist only from Android S, so older releases rely on
        // the location permissions above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasFeature(pm, PackageManager.FEATURE_BLUETOOTH)) {
            out += Manifest.permission.BLUETOOTH_SCAN; out += Manifest.permission.BLUETOOTH_CONNECT
        }
        // Requested on Android 13 and later whatever hardware is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) out += Manifest.permission.POST_NOTIFICATIONS
        // Requested up to Android P only; interfaceChecks likewise demands it for the modem row
        // only below Q.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && hasFeature(pm, PackageManager.FEATURE_TELEPHONY)) {
            out += Manifest.permission.READ_PHONE_STATE
        }
        // Request only the permissions required by sensors present on the device,
        // skipping the excluded motion sensor types.
        val sensors = context.getSystemService(SensorManager::class.java)?.getSensorList(Sensor.TYPE_ALL).orEmpty()
        sensors.filterNot { it.type in StartupCheckPolicy.excludedMotionSensorTypes }.forEach { sensor ->
            StartupCheckPolicy.sensorPermission(sensor.type, Build.VERSION.SDK_INT)?.let { out += it }
        }
        return out.toTypedArray()
    }

    /**
     * Thin wrapper so all feature checks read the same way.
     */
    private fun hasFeature(pm: PackageManager, feature: String) = pm.hasSystemFeature(feature)

    /**
     * True only for PERMISSION_GRANTED; any other result counts as not granted.
     */
    fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Looks up a public no-argument method named getRequiredPermission on Sensor by reflection; a
     * missing method, a failed call or a non-String result all give null, which callers treat as
     * no extra permission needed.
     */
    private fun sensorRequiredPermission(sensor: Sensor): String? {
        return try {
            Sensor::class.java.getMethod("getRequiredPermission").invoke(sensor) as? String
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Maps a permission to its on-screen label; an unlisted one falls back to the text after its
     * last dot, so "android.permission.HIGH_SAMPLING_RATE_SENSORS" becomes
     * "HIGH_SAMPLING_RATE_SENSORS".
     */
    fun permissionLabel(permission: String) = when (permission) {
        Manifest.permission.CAMERA -> "Aparaty"
        Manifest.permission.RECORD_AUDIO -> "Mikrofon"
        Manifest.permission.ACCESS_FINE_LOCATION -> "Dokładna lokalizacja · Wi-Fi, BLE i modem"
        Manifest.permission.ACCESS_COARSE_LOCATION -> "Przybliżona lokalizacja"
        Manifest.permission.BLUETOOTH_SCAN -> "Wyszukiwanie urządzeń Bluetooth"
        Manifest.permission.BLUETOOTH_CONNECT -> "Dostęp do adaptera Bluetooth"
        Manifest.permission.POST_NOTIFICATIONS -> "Powiadomienia o skanowaniu"
        Manifest.permission.BODY_SENSORS -> "Czujniki ciała"
        Manifest.permission.ACTIVITY_RECOGNITION -> "Aktywność fizyczna · czujniki kroków"
        Manifest.permission.READ_PHONE_STATE -> "Modem · stan telefonu"
        "com.samsung.permission.SSENSOR" -> "Sensor producenta · odczyt tylko w aplikacji Samsunga"
        else -> permission.substringAfterLast('.')
    }

    /**
     * Mutable per-sensor record that the listener callbacks write and buildSnapshot reads; values
     * holds only the latest valid sample, count counts valid samples and invalidCount counts
     * rejected ones.
     */
    private data class Probe(
        val sensor: Sensor,
        var registered: Boolean = false,
        var count: Int = 0,
        var values: String = "",
        var error: String? = null,
        var lastSampleAtMs: Long? = null,
        var invalidCount: Int = 0,
    )

    /**
     * Runs on the main dispatcher so that progress callbacks and the main-looper sensor listeners
     * share one thread with the polling loop.
     */
    suspend fun scan(context: Context, sampleWindowMs: Long = SAMPLE_WINDOW_MS, onProgress: (StartupSnapshot) -> Unit = {}): StartupSnapshot =
        withContext(Dispatchers.Main.immediate) {
            // Windows outside 2.5–60 s throw IllegalArgumentException before any listener is
            // registered.
            require(sampleWindowMs in 2_500L..60_000L)
            val started = SystemClock.elapsedRealtime()
            // A failure to load the identification data does not stop the scan; it only adds a
            // warning carried into every snapshot.
            val dataWarnings = withContext(Dispatchers.IO) {
                try {
                    IdentificationData.load(context)
                    emptyList<String>()
                } catch (e: Exception) {
                    listOf("Słownik producentów niedostępny: ${e.javaClass.simpleName}")
                }
            }
            // Without a SensorManager the scan returns at once with an error snapshot and no rows.
            val manager = context.getSystemService(SensorManager::class.java)
                ?: return@withContext StartupSnapshot(error = "Android nie udostępnił usługi sensorów")
            // Every probe, including ones later skipped for missing permission, takes part in the
            // all-sampled check below.
            val probes = manager.getSensorList(Sensor.TYPE_ALL)
                .filterNot { it.type in StartupCheckPolicy.excludedMotionSensorTypes }
                .map { Probe(it) }
            val sensorListeners = mutableListOf<SensorEventListener>()
            val triggerListeners = mutableListOf<Pair<TriggerEventListener, Sensor>>()
            var snapshot: StartupSnapshot
            try {
                val interfaces = interfaceChecks(context)
                // Each requested permission becomes a row that is AVAILABLE when granted and
                // NO_PERMISSION otherwise; these rows are built once and are not rechecked during
                // polling.
                val permissions = requiredPermissions(context).map { permission -> StartupCheck(permission, permissionLabel(permission), if (granted(context, permission)) StartupCheckPolicy.State.AVAILABLE else StartupCheckPolicy.State.NO_PERMISSION, if (granted(context, permission)) "Zgoda przyznana" else "Zezwól aplikacji na dostęp") }
                // Register every sensor before the first delay.
                for (probe in probes) {
                    val sensor = probe.sensor
                    val requiredPermission = StartupCheckPolicy.sensorPermission(sensor.type, Build.VERSION.SDK_INT)
                    // A skipped sensor keeps registered=false and count 0, so the all-sampled exit
                    // can no longer fire and the loop runs until the whole window has passed.
                    if (requiredPermission != null && !granted(context, requiredPermission)) continue
                    val previewRequiredPermission = sensorRequiredPermission(sensor)
                    if (previewRequiredPermission != null && !granted(context, previewRequiredPermission)) continue
                    try {
                        // One-shot sensors need the trigger API; a trigger request fires at most
                        // once, so such a probe counts at most one sample.
                        if (sensor.reportingMode == Sensor.REPORTING_MODE_ONE_SHOT) {
                            val callback = object : TriggerEventListener() {
                                override fun onTrigger(event: TriggerEvent) {
                                    if (!StartupCheckPolicy.validSample(event.values)) { probe.invalidCount++; return }
                                    probe.count++
                                    probe.lastSampleAtMs = SystemClock.elapsedRealtime()
                                    probe.values = event.values.take(6).joinToString { "%.3f".format(it) }
                                }
                            }
                            // The callback is stored before the request so the finally block
                            // cancels it even if the request throws.
                            triggerListeners += callback to sensor
                            probe.registered = manager.requestTriggerSensor(callback, sensor)
                        } else {
                            val callback = object : SensorEventListener {
                                override fun onSensorChanged(event: SensorEvent) {
                                    if (!StartupCheckPolicy.validSample(event.values)) { probe.invalidCount++; return }
                                    probe.count++
                                    probe.lastSampleAtMs = SystemClock.elapsedRealtime()
                                    probe.values = event.values.take(6).joinToString { "%.3f".format(it) }
                                }
                                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                            }
                            // Stored before registering so the finally block unregisters it even
                            // when registration fails part way.
                            sensorListeners += callback
                            // Events are delivered through a main-looper Handler, the same thread
                            // that runs this coroutine, so probe fields are not written while
                            // buildSnapshot reads them.
                            probe.registered = manager.registerListener(callback, sensor, SensorManager.SENSOR_DELAY_NORMAL, Handler(Looper.getMainLooper()))
                        }
                    } catch (e: RuntimeException) {
                        // The exception class name is later appended to the sensor's detail;
                        // registered stays false.
                        probe.error = e.javaClass.simpleName
                    }
                }
                // The window is measured from the end of registration, not from the scan start
                // used for the elapsed time in snapshots.
                val sensorSessionStart = SystemClock.elapsedRealtime()
                while (true) {
                    // Poll until every probe has delivered a sample or the sample window has elapsed.
                    delay(250)
                    // The caller receives a fresh snapshot on every tick, including the final one.
                    onProgress(buildSnapshot(probes, interfaces, permissions, context, started, dataWarnings))
                    val windowElapsed = SystemClock.elapsedRealtime() - sensorSessionStart
                    // With the default 2,500 ms window the loop ends after about ten ticks at
                    // most, or earlier on the first tick where every probe has at least one valid
                    // sample.
                    val canFinishNow = windowElapsed >= sampleWindowMs || probes.all { it.count > 0 }
                    if (!canFinishNow) continue
                    snapshot = buildSnapshot(probes, interfaces, permissions, context, started, dataWarnings)
                    break
                }
            } finally {
                // Runs on normal exit, on exceptions and on cancellation during delay, so no
                // listener outlives the scan.
                sensorListeners.forEach(manager::unregisterListener)
                triggerListeners.forEach { (callback, sensor) -> manager.cancelTriggerSensor(callback, sensor) }
            }
            // Always assigned here, because the loop can only be left through the break that
            // follows the assignment.
            snapshot
        }

    /**
     * Rebuilds every sensor row from current probe state and permission grants, so a permission
     * granted mid-scan changes the reported state without re-registering the sensor.
     */
    private fun buildSnapshot(probes: List<Probe>, interfaces: List<StartupCheck>, permissions: List<StartupCheck>, context: Context, started: Long, dataWarnings: List<String>): StartupSnapshot {
        val sensors = probes.mapIndexed { index, probe ->
            val sensor = probe.sensor
            val requiredPermission = StartupCheckPolicy.sensorPermission(sensor.type, Build.VERSION.SDK_INT)
            val previewRequiredPermission = sensorRequiredPermission(sensor)
            val previewOk = previewRequiredPermission == null || granted(context, previewRequiredPermission)
            val permissionOk = (requiredPermission == null || granted(context, requiredPermission)) && previewOk
            // Sensors needing a reflected permission that is not granted, or with a type at or
            // above TYPE_DEVICE_PRIVATE_BASE, are flagged for the policy as needing more than a
            // standard permission.
            val needsExtra = !previewOk || sensor.type >= Sensor.TYPE_DEVICE_PRIVATE_BASE
            // Any reporting mode other than continuous is passed as true, which covers on-change,
            // one-shot and special trigger sensors.
            val state = StartupCheckPolicy.sensorState(permissionOk, probe.registered, probe.count, sensor.reportingMode != Sensor.REPORTING_MODE_CONTINUOUS, probe.invalidCount, needsExtra)
            val detail = buildString {
                // Detail reads vendor, type string, wake-up kind and sample count, then optional
                // values, rejected count, missing permission and registration error, in that
                // order.
                append("${sensor.vendor} · ${sensor.stringType} · ${if (sensor.isWakeUpSensor) "wybudzający" else "standardowy"} · ${probe.count} próbek")
                if (probe.values.isNotEmpty()) append(" · ${probe.values}")
                if (probe.invalidCount > 0) append(" · odrzucono ${probe.invalidCount} niepoprawnych próbek")
                // permissionOk is false only when requiredPermission is set and not granted, or
                // when previewRequiredPermission is set and not granted; the missing one is named.
                if (!permissionOk) append(" · ${permissionLabel(requiredPermission?.takeUnless { granted(context, it) } ?: previewRequiredPermission!!)}")
                probe.error?.let { append(" · $it") }
            }
            // The id comes from the position in the probe list, which stays fixed within one scan,
            // so the same sensor keeps its id on every tick.
            StartupCheck("sensor-$index", probe.sensor.name, state, detail, probe.count, StartupCheckPolicy.actionFor(probe.sensor.type), probe.lastSampleAtMs)
        }
        // A row counts as blocking only when its state is outside the listed non-blocking states
        // and it has no samples yet; for example, a sensor in ERROR with 0 samples blocks, and the
        // same sensor with 3 samples does not.
        val blockingSensors = sensors.filterNot { it.state in setOf(StartupCheckPolicy.State.WAITING, StartupCheckPolicy.State.NO_PERMISSION, StartupCheckPolicy.State.EXTERNAL, StartupCheckPolicy.State.MISSING, StartupCheckPolicy.State.DISABLED) || it.samples != 0 }
        Log.d("analyzer-startup", "bramka allSampled=${blockingSensors.isEmpty()}; blokujace=${blockingSensors.joinToString { "${it.label}:${it.state}:${it.samples}" }}; wszystkie=${sensors.joinToString { "${it.label}:${it.state}:${it.samples}" }}")
        // Labels of environment sensors that the capability check reports as missing on this
        // device.
        val missing = Capabilities.missingEnvironmentSensors(context).map { Capabilities.labelFor(it.sensorId) }
        // Elapsed time counts from the start of scan, so it includes data loading and
        // registration.
        return StartupSnapshot(sensors, interfaces, permissions, missing, SystemClock.elapsedRealtime() - started, warnings = dataWarnings)
    }

    private fun interfaceChecks(context: Context): List<StartupCheck> {
        val pm = context.packageManager
        val locationManager = context.getSystemService(LocationManager::class.java)
        // From Android P the single system location switch is read; earlier releases count
        // location as on if either the GPS or the network provider is enabled.
        val locationOn = locationManager != null && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.isLocationEnabled else (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        // From Android S all three of connect, scan and fine location are required; earlier
        // releases require fine location only.
        val btPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) granted(context, Manifest.permission.BLUETOOTH_CONNECT) && granted(context, Manifest.permission.BLUETOOTH_SCAN) && granted(context, Manifest.permission.ACCESS_FINE_LOCATION) else granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        val adapter = bluetoothManager?.adapter
        // Short-circuit evaluation means the adapter's enabled flag is read only when the
        // Bluetooth permissions are granted.
        val bluetoothOn = btPermission && adapter?.isEnabled == true
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val wifiOn = wifi?.isWifiEnabled == true
        val audio = context.getSystemService(AudioManager::class.java)
        val microphoneMuted = audio?.isMicrophoneMute == true
        return buildList {
            // Wi-Fi counts as active only when both Wi-Fi and system location are on.
            add(row("wifi", "Wi-Fi", hasFeature(pm, PackageManager.FEATURE_WIFI), granted(context, Manifest.permission.ACCESS_FINE_LOCATION), wifiOn && locationOn, "Wi-Fi: ${if (wifiOn) "włączone" else "wyłączone"}; lokalizacja systemowa: ${if (locationOn) "włączona" else "wyłączona"}"))
            add(row("ble", "Bluetooth LE · AirTag i inne beacony", hasFeature(pm, PackageManager.FEATURE_BLUETOOTH_LE), btPermission, bluetoothOn && locationOn, "Pełny odbiór beaconów wymaga Bluetooth i lokalizacji; brak filtra neverForLocation"))
            add(row("bt_classic", "Bluetooth klasyczny", hasFeature(pm, PackageManager.FEATURE_BLUETOOTH), btPermission, bluetoothOn && locationOn, "Odkrywanie urządzeń widocznych dla Androida"))
            val hasNfc = hasFeature(pm, PackageManager.FEATURE_NFC)
            val nfc = NfcAdapter.getDefaultAdapter(context)
            // Permission is passed as true because this row needs no runtime permission; only
            // hardware and the adapter switch decide its state.
            add(row("nfc", "NFC", hasNfc, true, nfc?.isEnabled == true, "Odczyt tagu wymaga zbliżenia; brak tagu nie oznacza braku czytnika"))
            add(row("audio", "Mikrofon", hasFeature(pm, PackageManager.FEATURE_MICROPHONE), granted(context, Manifest.permission.RECORD_AUDIO), !microphoneMuted, "Sprawdzono sprzęt, zgodę i wyciszenie mikrofonu; próbki audio i blokada prywatności są weryfikowane podczas skanu"))
            // Read only camera metadata here.
            try {
                val cameraManager = context.getSystemService(CameraManager::class.java)
                val cameraGranted = granted(context, Manifest.permission.CAMERA)
                val cameras = cameraManager?.cameraIdList ?: emptyArray()
                // An empty or unavailable camera list produces one row with hardware set to false.
                if (cameras.isEmpty()) {
                    add(row("camera", "Aparaty", false, cameraGranted, true, "Android nie udostępnia kamer"))
                } else {
                    cameras.forEach { cameraId ->
                        val characteristics = cameraManager?.getCameraCharacteristics(cameraId)
                        // Any facing other than front or back, including a missing value, is
                        // labelled as external.
                        val lens = when (characteristics?.get(CameraCharacteristics.LENS_FACING)) {
                            CameraCharacteristics.LENS_FACING_FRONT -> "przedni"
                            CameraCharacteristics.LENS_FACING_BACK -> "tylny"
                            else -> "zewnętrzny"
                        }
                        // The stored camera choice is read for each camera; a camera is marked as
                        // chosen when its id equals the stored id.
                        val selected = context.getSharedPreferences("analyzer_hardware", Context.MODE_PRIVATE).getString("camera_id", null)
                        val active = selected == cameraId
                        add(row("camera-$cameraId", "Aparat $cameraId · $lens", true, cameraGranted, true, buildString { if (active) append("Wybrany do skanu. "); append("Identyfikator Camera2: $cameraId; test obrazu i dostępu podczas skanu optycznego") }))
                    }
                }
            } catch (error: Exception) {
                // Any exception while listing cameras or reading their characteristics replaces
                // the camera rows with this single ERROR row; rows already added in the loop
                // remain.
                add(StartupCheck("camera", "Aparaty · stan usługi", StartupCheckPolicy.State.ERROR, "Nie udało się odczytać pełnego wykazu kamer: ${error.javaClass.simpleName}. Pozostałe sensory są badane niezależnie."))
            }
            // Takes the first of the two listed packages that has a launch intent; the thermal row
            // appears only when one is found.
            val thermalApp = listOf("com.infisense.eco", "com.infisense.ecodlp").firstOrNull { packageName -> pm.getLaunchIntentForPackage(packageName) != null }
            if (thermalApp != null) add(StartupCheck("thermal", "Termowizja · aplikacja producenta", StartupCheckPolicy.State.EXTERNAL, "$thermalApp jest zainstalowana. Android nie udostępnia odczytu termicznego przez SensorManager; integracja danych wymaga interfejsu producenta."))
            // Fine location is always needed; below Android Q the phone-state permission is needed
            // as well.
            add(row("cell", "Modem komórkowy", hasFeature(pm, PackageManager.FEATURE_TELEPHONY), granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(context, Manifest.permission.READ_PHONE_STATE)), locationOn, "Lista komórek zależy również od trybu samolotowego, karty SIM i operatora"))
            add(row("gnss", "GNSS / GPS", hasFeature(pm, PackageManager.FEATURE_LOCATION_GPS), granted(context, Manifest.permission.ACCESS_FINE_LOCATION), locationOn, "Dostęp do lokalizacji; pozycja nie jest testowana wewnątrz pomieszczenia"))
            // Permission and active are both fixed to true, so the state depends only on whether
            // USB host is supported.
            add(row("usb", "USB host / OTG", hasFeature(pm, PackageManager.FEATURE_USB_HOST), true, true, "Odbiornik zewnętrzny wymaga podłączenia i osobnej zgody USB; nie jest sensorem wbudowanym"))
        }
    }

    /**
     * The state is derived solely from the three flags by the policy; the detail text does not
     * affect it.
     */
    private fun row(id: String, label: String, hardware: Boolean, permission: Boolean, active: Boolean, detail: String) = StartupCheck(id, label, StartupCheckPolicy.accessState(hardware, permission, active), detail)
}
