/*
 * Runs the analyzer's whole interface in one Compose activity and drives the scan lifecycle from
 * its own state. A single `screen` value picks what is drawn, and every screen callback either
 * changes that value or calls one of the scan, calibration or startup-check methods below. Work
 * that needs permissions goes through `ensurePermissions`, which stores one pending action and
 * runs it only after the system permission result returns. A full scan needs `scanStage` to be
 * READY, which only a finished calibration sets; `startMonitoring` then feeds all enabled sources
 * into the collector's session sink, and a ticking job ends the scan at the `ScanSession`
 * deadline. Single-sensor mode shares the same running state and sources but has no deadline, and
 * startup checks are skipped while a scan or calibration is running.
 */
package com.syvalin.analyzer

import android.os.Bundle
import android.os.SystemClock
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.syvalin.analyzer.engine.AppConfig
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ManualAction
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorProbe
import com.syvalin.analyzer.engine.StartupCheckPolicy
import com.syvalin.analyzer.engine.StartupDiagnostics
import com.syvalin.analyzer.engine.StartupSnapshot
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.engine.diagnostics.DiagnosticStage
import com.syvalin.analyzer.engine.network.NetworkInspectionSession
import com.syvalin.analyzer.jammer.JammerEngine
import com.syvalin.analyzer.sensors.AcScanSource
import com.syvalin.analyzer.sensors.AcousticEngine
import com.syvalin.analyzer.sensors.BaroGuardSource
import com.syvalin.analyzer.sensors.BleScanner
import com.syvalin.analyzer.sensors.CellInfoSource
import com.syvalin.analyzer.sensors.ClassicBtScanner
import com.syvalin.analyzer.sensors.EnvironmentSensors
import com.syvalin.analyzer.sensors.IrCamera
import com.syvalin.analyzer.sensors.LightWatchSource
import com.syvalin.analyzer.sensors.MagSource
import com.syvalin.analyzer.sensors.MagnetSource
import com.syvalin.analyzer.sensors.NfcReader
import com.syvalin.analyzer.sensors.SensorSource
import com.syvalin.analyzer.sensors.SourceRunner
import com.syvalin.analyzer.sensors.TripwireSource
import com.syvalin.analyzer.sensors.VibrationSpectrumSource
import com.syvalin.analyzer.sensors.WifiScanner
import com.syvalin.analyzer.service.MonitorService
import com.syvalin.analyzer.ui.AnalyzerApp
import com.syvalin.analyzer.ui.CalibrationScreen
import com.syvalin.analyzer.ui.DiagnosticBanner
import com.syvalin.analyzer.ui.DiagnosticsReportScreen
import com.syvalin.analyzer.ui.InventoryScreen
import com.syvalin.analyzer.ui.NetworkInspectionScreen
import com.syvalin.analyzer.ui.RadioDevicesScreen
import com.syvalin.analyzer.ui.ScanTorOption
import com.syvalin.analyzer.ui.SettingsScreen
import com.syvalin.analyzer.ui.StartupCheckScreen

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Timestamps come from elapsedRealtimeNanos, which is monotonic and keeps counting through
     * deep sleep, so wall-clock changes during a scan do not skew sample times.
     */
    private val collector = Collector(monotonicClock = { SystemClock.elapsedRealtimeNanos() })
    /**
     * Holds only the sources of the current scan or single-sensor run; it is cleared when a run
     * starts and when it stops, while `sourceRunner` owns the running work.
     */
    private val sources = mutableListOf<SensorSource>()
    private val sourceRunner = SourceRunner()
    /**
     * Backed by Compose state so screens that read `running` recompose when a scan starts or
     * stops.
     */
    private var runningState by mutableStateOf(false)

    // Keeps the screen on while a scan is running.
    private var running: Boolean
        get() = runningState
        set(value) {
            runningState = value
            if (value) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    /**
     * Milliseconds of elapsedRealtime, null until the first run; both start paths set it before
     * `running` becomes true, because the deadline loop reads it with `!!`.
     */
    private var scanStartedAtMs by mutableStateOf<Long?>(null)
    private var scanDeadlineJob: Job? = null
    private var startupJob: Job? = null
    private var calibrationJob: Job? = null
    /**
     * Incremented by each startup check, so only the newest job's finally block clears
     * `startupChecking`; an older cancelled job that finishes late cannot hide the progress of its
     * replacement.
     */
    private var startupGeneration = 0
    /**
     * Makes the automatic permission prompt after a startup check happen at most once per activity
     * instance.
     */
    private var startupPermissionsRequested = false
    /**
     * Only one action can wait here: a second `ensurePermissions` call before the result arrives
     * replaces the first action.
     */
    private var pendingAction: (() -> Unit)? = null
    private var screen by mutableStateOf(Screen.STARTUP)
    private var startupSnapshot by mutableStateOf<StartupSnapshot?>(null)
    /**
     * Starts true so the first frame shows a check in progress before `onResume` launches the
     * first one.
     */
    private var startupChecking by mutableStateOf(true)
    private var startupGuided by mutableStateOf(false)
    /**
     * Bumped on resume, after each permission result and after each finished startup check; it
     * keys the `remember` calls for sensor options and detected sensors, so those are recomputed
     * whenever access may have changed.
     */
    private var accessRevision by mutableStateOf(0)
    /**
     * Starts at PREPARE; the Start button calibrates first unless this is READY.
     */
    private var scanStage by mutableStateOf(ScanStage.PREPARE)
    private var calibrationMessage by mutableStateOf(
        "Połóż telefon nieruchomo i zachowaj ciszę. Najpierw zmierzymy tło.",
    )
    private var calibrationStartedAtMs by mutableStateOf(0L)
    /**
     * Non-null only while a single-sensor run is active, and the start path uses it to tell a
     * replaceable single run from a full scan.
     */
    private var singleSensorId by mutableStateOf<String?>(null)
    /**
     * Copied from `singleSensorId` when a running scan stops, so it is null after a full scan; the
     * report uses it to limit itself to that one sensor.
     */
    private var lastCompletedTorId by mutableStateOf<String?>(null)
    /**
     * Created on first use; `onDestroy` calls `stop` on it, so it is created at that point if
     * nothing used it earlier.
     */
    private val networkInspection by lazy { NetworkInspectionSession(this) }
    // The acoustic mask outlives the dashboard's composition, so it keeps playing while another
    // screen is shown and its section finds it running on return.
    private val jammer by lazy { JammerEngine(this) }

    /**
     * Registered while the activity is being constructed, which the activity-result API requires
     * to happen before the activity reaches STARTED.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.any { granted -> !granted }) {
                DiagnosticRuntime.capture(DiagnosticCode.PERMISSION, "app")
            }
            // Cleared before the action is invoked, so an action that calls `ensurePermissions`
            // again can store a new pending action without it being wiped afterwards.
            val action = pendingAction
            pendingAction = null
            accessRevision += 1
            action?.invoke()
            // After the action, so a scan or calibration that it started keeps the sensors.
            refreshStartupCheck()
        }

    /**
     * Filters the required permissions down to those not yet granted; when none are missing,
     * `then` runs at once on the caller's thread, otherwise it waits for the launcher's result.
     */
    private fun ensurePermissions(then: () -> Unit) {
        val needed =
            StartupDiagnostics.requiredPermissions(this).filter { permission ->
                ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
            }
        if (needed.isEmpty()) {
            then()
        } else {
            pendingAction = then
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Disabled on SCAN and STARTUP, so system back leaves the activity there; everywhere
            // else it returns to SCAN, and leaving the network screen this way also stops the
            // inspection.
            BackHandler(enabled = screen != Screen.SCAN && screen != Screen.STARTUP) {
                if (screen == Screen.NETWORK) networkInspection.stop()
                screen = Screen.SCAN
            }
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // Tapping the banner opens the report from any screen, including startup.
                DiagnosticBanner { screen = Screen.REPORT }
                // weight(1f) makes the current screen take all the height left below the banner.
                Box(modifier = Modifier.weight(1f)) {
                    when (screen) {
                        // Continuing cancels any running check so its sensor sampling does not
                        // overlap the scan screen.
                        Screen.STARTUP -> StartupCheckScreen(
                            startupSnapshot, startupChecking, startupGuided, onContinue = {
                                startupJob?.cancel(); screen = Screen.SCAN
                            }, onPermissions = {
                                ensurePermissions { refreshStartupCheck() }
                            }, onSettings = {
                                startActivity(
                                    Intent(
                                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                                        Uri.parse("package:$packageName"),
                                    ),
                                )
                            }, onRefresh = {
                                refreshStartupCheck(guided = true)
                            }, onRadioSettings = { id ->
                                if (id.startsWith("camera-")) {
                                    // A camera choice is stored without its prefix, so "camera-1"
                                    // saves "1", and the check is run again; apply updates the
                                    // in-memory preferences at once, so the new check can read the
                                    // value.
                                    getSharedPreferences("analyzer_hardware", MODE_PRIVATE)
                                        .edit().putString("camera_id", id.removePrefix("camera-")).apply()
                                    refreshStartupCheck()
                                } else if (id == "thermal") {
                                    // Tries two packages in order and opens the first one that has
                                    // a launch intent; if neither has one, nothing happens.
                                    listOf("com.infisense.eco", "com.infisense.ecodlp")
                                        .firstNotNullOfOrNull { pkg -> packageManager.getLaunchIntentForPackage(pkg) }
                                        ?.let { intent -> startActivity(intent) }
                                } else {
                                    // Any id not matched here, for example "cell" or "mag", opens
                                    // the location settings.
                                    val action = when (id) {
                                        "wifi" -> "android.settings.WIFI_SETTINGS"
                                        "ble", "bt_classic" -> "android.settings.BLUETOOTH_SETTINGS"
                                        "nfc" -> "android.settings.NFC_SETTINGS"
                                        "gestures" -> "android.settings.SETTINGS"
                                        else -> "android.settings.LOCATION_SOURCE_SETTINGS"
                                    }
                                    startActivity(Intent(action))
                                }
                            },
                        )

                        Screen.SETTINGS -> SettingsScreen(
                            onBack = { screen = Screen.SCAN },
                            onCalibration = { screen = Screen.CALIBRATION },
                        )

                        Screen.INVENTORY -> InventoryScreen(
                            onContinue = { screen = Screen.SCAN },
                            onSettings = { screen = Screen.SETTINGS },
                            onCalibrate = { screen = Screen.CALIBRATION },
                            onReport = { screen = Screen.REPORT },
                        )

                        // Before a measurement the calibration screen stops any scan and the
                        // monitor service, and `guard` lets it run its own actions behind the
                        // permission check.
                        Screen.CALIBRATION -> CalibrationScreen(
                            onBack = { screen = Screen.SETTINGS },
                            onPrepareMeasurement = {
                                stopMonitoring()
                                stopService(Intent(this@MainActivity, MonitorService::class.java))
                            },
                            guard = { action -> ensurePermissions(action) },
                        )

                        // `scopeId` is null after a full scan, which gives the report the whole
                        // session instead of one sensor.
                        Screen.REPORT -> DiagnosticsReportScreen(
                            collector = collector,
                            stage = scanStage,
                            scopeId = lastCompletedTorId,
                            scopeLabel = lastCompletedTorId?.let { id ->
                                SensorProbe.label(id)
                            },
                            onDevices = { screen = Screen.DEVICES },
                            onBack = { screen = Screen.SCAN },
                            session = networkInspection,
                        )

                        Screen.DEVICES -> RadioDevicesScreen(
                            collector = collector,
                            onBack = { screen = Screen.SCAN },
                            running = running,
                            scanStartedAtMs = scanStartedAtMs,
                            onStop = {
                                stopMonitoring()
                                screen = Screen.REPORT
                            },
                        )

                        // The start callback always passes authorized = true; the session itself
                        // runs in lifecycleScope.
                        Screen.NETWORK -> NetworkInspectionScreen(
                            session = networkInspection,
                            onStart = { networkInspection.start(lifecycleScope, authorized = true) },
                            onBack = { screen = Screen.SCAN },
                        )

                        // Start calibrates when the stage is not READY, so after a FAILED, STOPPED
                        // or COMPLETE stage a new calibration runs before the next full scan.
                        Screen.SCAN -> AnalyzerApp(
                            collector = collector,
                            running = running,
                            scanStartedAtMs = scanStartedAtMs,
                            scanStage = scanStage,
                            calibrationMessage = calibrationMessage,
                            calibrationStartedAtMs = calibrationStartedAtMs,
                            onStart = {
                                if (scanStage == ScanStage.READY) requestAndStart() else requestCalibration()
                            },
                            onStop = {
                                stopMonitoring()
                                screen = Screen.REPORT
                            },
                            singleSensorId = singleSensorId,
                            torOptions = remember(scanStage, running, accessRevision) { torOptions() },
                            onStartSingle = { id -> requestSingleSensor(id) },
                            onStopSingle = { stopSingleSensor() },
                            onOpenSettings = { screen = Screen.SETTINGS },
                            onOpenInventory = { screen = Screen.INVENTORY },
                            onOpenStartupCheck = {
                                screen = Screen.STARTUP
                                refreshStartupCheck()
                            },
                            onOpenReport = { screen = Screen.REPORT },
                            onOpenNetworkInspection = { screen = Screen.NETWORK },
                            onOpenRadioDevices = { screen = Screen.DEVICES },
                            detectedTory = remember(scanStage, accessRevision) { detectTory() },
                            jammer = jammer,
                        )
                    }
                }
            }
        }
    }

    /**
     * Each value selects one branch of the `when` in `setContent`; only STARTUP and SCAN turn off
     * the back handler.
     */
    private enum class Screen { STARTUP, INVENTORY, SCAN, SETTINGS, CALIBRATION, REPORT, DEVICES, NETWORK }

    /**
     * The revision is bumped first because the user may have changed permissions or radios in
     * another app; a guided check still running is left alone, otherwise a new check starts unless
     * a scan or calibration is active.
     */
    override fun onResume() {
        super.onResume()
        accessRevision += 1
        if (startupGuided && startupJob?.isActive == true) return
        if (!running && calibrationJob?.isActive != true) refreshStartupCheck()
    }

    override fun onPause() {
        // A quick check is cancelled in the background, but a guided one keeps sampling so the
        // user can change settings elsewhere during its longer window.
        if (!startupGuided) startupJob?.cancel()
        super.onPause()
    }

    /**
     * Starts a fresh startup check, cancelling the previous one; `guided` picks a 60 000 ms
     * sampling window instead of `SAMPLE_WINDOW_MS`.
     */
    private fun refreshStartupCheck(guided: Boolean = false) {
        // Does nothing during a scan or calibration, so the check never competes with them for
        // sensors.
        if (running || calibrationJob?.isActive == true) return
        val generation = ++startupGeneration
        startupJob?.cancel()
        startupChecking = true
        startupGuided = guided
        startupJob = lifecycleScope.launch {
            try {
                // Partial results are published as they arrive, and each one, like the final
                // result, is merged with the samples already shown by `retainSnapshot`.
                startupSnapshot = StartupDiagnostics.scan(
                    this@MainActivity,
                    if (guided) 60_000L else StartupDiagnostics.SAMPLE_WINDOW_MS,
                ) { partial ->
                    startupSnapshot = retainSnapshot(partial)
                }.let(::retainSnapshot)
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled check is neither reported as a failure nor shown as an
                // error; the kotlinx coroutine cancellation exception is this JVM class.
                throw cancelled
            } catch (failure: Exception) {
                // The error snapshot replaces the previous one, so sensor samples already shown
                // are dropped.
                startupSnapshot = StartupSnapshot(
                    error = "Test telefonu: ${failure.javaClass.simpleName}. Wybierz Sprawdź ponownie.",
                )
                // `classify` decides the diagnostic code for the failure, with PERMISSION given as
                // the fallback.
                DiagnosticRuntime.capture(
                    DiagnosticPrivacy.classify(failure, DiagnosticCode.PERMISSION),
                    "startup",
                    failure,
                )
            } finally {
                // Only the newest generation clears the flags, for example job 3 finishing after
                // job 4 has started leaves `startupChecking` true.
                if (generation == startupGeneration) {
                    startupChecking = false
                    startupGuided = false
                }
            }
            // Reached only after success or a caught failure, because a cancellation is rethrown
            // above.
            accessRevision += 1
            // The first finished check on the startup screen asks for missing permissions once;
            // the permission result handler then runs another check.
            if (!startupPermissionsRequested && screen == Screen.STARTUP) {
                startupPermissionsRequested = true
                ensurePermissions {}
            }
        }
    }

    // Merges sensor samples from the current snapshot into the new one.
    private fun retainSnapshot(snapshot: StartupSnapshot): StartupSnapshot =
        snapshot.copy(
            sensors = StartupCheckPolicy.retainSamples(
                startupSnapshot?.sensors.orEmpty(),
                snapshot.sensors,
                SystemClock.elapsedRealtime(),
            ),
        )

    /**
     * Ignored while a calibration is running or a scan is on, so repeated taps start only one
     * calibration.
     */
    private fun requestCalibration() {
        if (calibrationJob?.isActive == true || running) return
        startupJob?.cancel()
        ensurePermissions { calibrateForScan() }
    }

    /**
     * Stops any scan and the monitor service first so they do not disturb the background
     * measurement.
     */
    private fun calibrateForScan() {
        stopMonitoring()
        stopService(Intent(this, MonitorService::class.java))
        DiagnosticRuntime.begin(DiagnosticStage.CALIBRATION)
        DiagnosticRuntime.refreshContext(this)
        scanStage = ScanStage.CALIBRATING
        calibrationStartedAtMs = SystemClock.elapsedRealtime()
        calibrationMessage = "Rozpoczynam kalibrację. Nie poruszaj telefonem."
        // The job reference is kept after it finishes; other code checks `isActive` instead of
        // null.
        calibrationJob = lifecycleScope.launch {
            try {
                // Each step text from `Calibration.run` goes straight into `calibrationMessage`,
                // which the scan screen displays.
                val profile = Calibration.run(this@MainActivity) { step ->
                    calibrationMessage = step
                }
                calibrationMessage =
                    "${profile.completionMessage()} Teraz naciśnij Start skanu (${ScanSession.DURATION_LABEL})."
                scanStage = ScanStage.READY
                DiagnosticRuntime.stage(DiagnosticStage.READY)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // The captured event supplies the code, id and action that make up the message
                // shown in place of the calibration steps.
                val event = DiagnosticRuntime.capture(
                    DiagnosticPrivacy.classify(error, DiagnosticCode.CALIBRATION),
                    "calibration",
                    error,
                )
                // With FAILED the Start button calls `requestCalibration` again, because only
                // READY leads to a scan.
                scanStage = ScanStage.FAILED
                calibrationMessage = "${event.code.code} / ${event.id}: ${event.code.action}"
            }
        }
    }

    /**
     * Cancels the startup check so its sampling does not overlap the scan's sources.
     */
    private fun requestAndStart() {
        startupJob?.cancel()
        ensurePermissions { startMonitoring() }
    }

    /**
     * Builds a new source on every call and returns null for unknown ids; `torOptions` calls it
     * only to ask `available()`, and those instances are never started.
     */
    private fun sourceFor(id: String): SensorSource? =
        when (id) {
            "mag" -> MagSource(this)
            "environment" -> EnvironmentSensors(this)
            "wifi" -> WifiScanner(this)
            "ble" -> BleScanner(this)
            "nfc" -> NfcReader(this)
            "audio" -> AcousticEngine(this)
            "ir" -> IrCamera(this, this)
            "baro_guard" -> BaroGuardSource(this)
            "vibspectrum" -> VibrationSpectrumSource(this)
            "acscan_native" -> AcScanSource(this)
            "lightwatch_native" -> LightWatchSource(this)
            "tripwire_native" -> TripwireSource(this)
            "bt_classic" -> ClassicBtScanner(this)
            "cell" -> CellInfoSource(this)
            "magnet" -> MagnetSource(this)
            else -> null
        }

    /**
     * Returns silently unless calibration has produced READY and nothing is running.
     */
    private fun startMonitoring() {
        if (running || scanStage != ScanStage.READY) return
        DiagnosticRuntime.stage(DiagnosticStage.SCAN)
        DiagnosticRuntime.refreshContext(this)
        // Null marks the coming report as a full-scan report.
        lastCompletedTorId = null
        scanStartedAtMs = SystemClock.elapsedRealtime()
        scanStage = ScanStage.SCANNING
        running = true
        // Reset before any source starts, so no samples from an earlier run reach this session.
        collector.reset()
        sources.clear()
        // Sources are created and started in this order; ids that `sourceFor` does not know are
        // dropped by mapNotNull.
        val preferredOrder =
            listOf(
                "mag", "environment", "wifi", "ble", "nfc", "audio", "ir", "baro_guard",
                "vibspectrum", "acscan_native", "lightwatch_native", "tripwire_native",
                "bt_classic", "cell", "magnet",
            )
        val candidates =
            preferredOrder.mapNotNull { id ->
                sourceFor(id)
            }
        sources += candidates
        // Sources switched off in the app configuration are removed after construction, so they
        // are created but never started.
        sources.removeAll { !AppConfig.enabled(this, it.id) }
        // The optical manual step is required only when the IR source is still enabled and reports
        // itself available.
        if (sources.any { it.id == "ir" && it.available() }) {
            collector.requireUserAction(ManualAction.optical())
        }
        // Every source feeds the current session's sink.
        val sink = collector.sessionSink()
        // Each source runs in lifecycleScope, so destroying the activity also ends its work.
        sources.forEach { source -> sourceRunner.start(source, lifecycleScope, sink) }
        scanDeadlineJob?.cancel()
        // Every 100 ms the loop ticks the collector and checks the deadline; when none is left it
        // stops the scan as completed, opens the report and leaves the loop.
        scanDeadlineJob = lifecycleScope.launch {
            while (isActive && running) {
                collector.tick()
                val startedAt = scanStartedAtMs!!
                // The remaining time is measured from `scanStartedAtMs`, so a scan started at 1
                // 000 ms ends on the first tick where `ScanSession` reports zero left.
                if (ScanSession.remainingMs(startedAt, SystemClock.elapsedRealtime()) == 0L) {
                    stopMonitoring(completed = true)
                    screen = Screen.REPORT
                    break
                }
                delay(100)
            }
        }
    }

    /**
     * Also called when nothing is running: it still finishes the collector and stops the runner,
     * but leaves `scanStage` and `lastCompletedTorId` unchanged.
     */
    private fun stopMonitoring(completed: Boolean = false) {
        val wasRunning = running
        running = false
        // Captured before `singleSensorId` is cleared on the next line, so the report can still
        // name the single sensor.
        if (wasRunning) lastCompletedTorId = singleSensorId
        singleSensorId = null
        scanDeadlineJob?.cancel()
        collector.finish()
        sourceRunner.stopAll()
        sources.clear()
        if (wasRunning) {
            // The deadline loop and `stopSingleSensor` pass completed = true and give COMPLETE;
            // the Stop buttons give STOPPED.
            scanStage = if (completed) ScanStage.COMPLETE else ScanStage.STOPPED
            DiagnosticRuntime.stage(DiagnosticStage.REPORT)
        }
    }

    /**
     * Builds one option per listed sensor, with a reason when it cannot be used; a disabled
     * configuration takes precedence over missing hardware.
     */
    private fun torOptions(): List<ScanTorOption> {
        val labels =
            listOf(
                "mag" to "Magnetometr — pole B w µT (wzmocniony programowo)",
                "environment" to "Ruch, światło, zbliżenie, temperatura",
                "wifi" to "Wi-Fi — punkty dostępowe",
                "ble" to "Bluetooth LE",
                "bt_classic" to "Bluetooth klasyczny (BR/EDR)",
                "nfc" to "NFC",
                "audio" to "Mikrofon + FFT (ultradźwięki)",
                "ir" to "Oględziny aparatem — punkty świetlne (bez limitu)",
                "baro_guard" to "Barometr — drzwi i okna",
                "vibspectrum" to "Widmo drgań",
                "acscan_native" to "Skan przewodów AC",
                "lightwatch_native" to "Tryb ciemni (światło)",
                "tripwire_native" to "Tripwire magnetyczny",
                "cell" to "Sieć komórkowa",
                "magnet" to "Magnes — kotwica trackera",
            )
        return labels.map { (id, label) ->
            val reason =
                when {
                    !AppConfig.enabled(this, id) -> "wyłączony w konfiguracji aplikacji"
                    // `!= true` also treats an unknown id, where `sourceFor` returns null, as
                    // unavailable.
                    sourceFor(id)?.available() != true -> "ten telefon nie udostępnia tego modułu"
                    else -> null
                }
            ScanTorOption(id, label, reason)
        }
    }

    /**
     * Detection gets a callback that answers whether a permission is currently granted.
     */
    private fun detectTory(): List<SensorProbe.TorInfo> =
        SensorProbe.detect(this) { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

    private fun requestSingleSensor(id: String) {
        startupJob?.cancel()
        ensurePermissions { startSingleSensor(id) }
    }

    /**
     * Returns silently for unknown or unavailable ids; it runs when idle or to replace another
     * single sensor, blocks while a full scan runs, and does not need a READY stage.
     */
    private fun startSingleSensor(id: String) {
        val source = sourceFor(id)?.takeIf { it.available() } ?: return
        val replaceSingle = running && singleSensorId != null
        if (running && !replaceSingle) return
        // Stopping the runner ends the previous single sensor before its source is cleared from
        // `sources` below.
        if (replaceSingle) sourceRunner.stopAll()
        // Discards the earlier run's samples, so the report covers only the newest sensor.
        collector.reset()
        scanStartedAtMs = SystemClock.elapsedRealtime()
        DiagnosticRuntime.stage(DiagnosticStage.SCAN)
        DiagnosticRuntime.refreshContext(this)
        sources.clear()
        sources += source
        if (source.id == "ir") collector.requireUserAction(ManualAction.optical())
        running = true
        singleSensorId = id
        scanStage = ScanStage.SCANNING
        sourceRunner.start(source, lifecycleScope, collector.sessionSink())
        scanDeadlineJob?.cancel()
        // This loop has no deadline; it ticks until `running` is turned off by a stop.
        scanDeadlineJob =
            lifecycleScope.launch {
                while (isActive && running) {
                    collector.tick()
                    delay(100)
                }
            }
    }

    /**
     * Marks the stage COMPLETE, unlike the scan screen's Stop, which gives STOPPED.
     */
    private fun stopSingleSensor() {
        stopMonitoring(completed = true)
        screen = Screen.REPORT
    }

    /**
     * Ends the network inspection, the acoustic mask, the collector session, the tick loop and all
     * sources before the activity is destroyed.
     */
    override fun onDestroy() {
        networkInspection.stop()
        jammer.stop()
        collector.finish()
        scanDeadlineJob?.cancel()
        sourceRunner.stopAll()
        super.onDestroy()
    }
}
