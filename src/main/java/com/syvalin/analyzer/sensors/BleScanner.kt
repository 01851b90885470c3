/*
 * Runs repeated Bluetooth LE scan windows as a sensor source and turns each advertisement into
 * frames, device observations and periodic summary readings. start launches one IO coroutine that
 * takes the shared Bluetooth radio through RadioScanScheduler, scans for twelve one-second ticks,
 * releases the radio and pauses three seconds. Every accepted result feeds BleObservationEngine,
 * the optional frame observer, RadioObservationHistory and the collector. Engine and history
 * outlive single windows, so publish can report both window and session counts. Result handling,
 * interim publishes and failures all pass through one RadioWindowGate per window, and a recorded
 * failure suppresses the final publish.
 */
package com.syvalin.analyzer.sensors

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.syvalin.analyzer.engine.BleAddressKind
import com.syvalin.analyzer.engine.BleClassifier
import com.syvalin.analyzer.engine.BleEvidenceClass
import com.syvalin.analyzer.engine.BleFrame
import com.syvalin.analyzer.engine.BleObservationEngine
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.DeviceIdentity
import com.syvalin.analyzer.engine.DeviceObservation
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.RadioObservationHistory
import com.syvalin.analyzer.engine.RadioScanScheduler
import com.syvalin.analyzer.engine.RadioTransport
import com.syvalin.analyzer.engine.RadioWindowGate
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Aktywny skaner BLE. */
class BleScanner(context: Context, private val frameObserver: ((BleFrame) -> Unit)? = null) : SensorSource {
    /**
     * Used as the reading id and as the diagnostic source id.
     */
    override val id = "ble"
    private val manager = context.applicationContext
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Handle to the scan loop; null or inactive means start may launch a new loop.
     */
    private var job: Job? = null

    /**
     * Only checks that an adapter exists; whether it is enabled is checked at the start of each
     * window.
     */
    override fun available() = manager.adapter != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        // Makes a second start a no-op while the loop is still running.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            // Created once per start, so observations accumulate across windows and are dropped
            // only when a new loop starts.
            val history = RadioObservationHistory()
            val engine = BleObservationEngine()
            // Incremented only on adapters that support extended advertising, because the &&
            // short-circuits; on such adapters windows 3, 6, 9 and so on use the non-legacy
            // settings.
            var windows = 0
            // Published before the first window, which may have to wait for the radio.
            collector.update(reading(null, ReadingStatus.MEASURING,
                "Oczekuję na okno BLE; radio współdzielone z Bluetooth klasycznym"))
            while (isActive) {
                // The whole window runs while this scanner holds the Bluetooth slot; returning
                // early skips the window but the loop still waits below.
                RadioScanScheduler.bluetooth.exclusive {
                    val adapter = manager.adapter
                    // A disabled adapter yields null here, so the UNAVAILABLE reading is repeated
                    // every pass until Bluetooth returns.
                    val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
                    if (scanner == null) {
                        collector.update(reading(null, ReadingStatus.UNAVAILABLE, "Bluetooth wyłączony lub brak skanera BLE"))
                        return@exclusive
                    }
                    // Every third window uses extended advertising when the adapter supports it.
                    val codedPhy = adapter.isLeExtendedAdvertisingSupported && (++windows % 3 == 0)
                    scanWindow(scanner, history, engine, collector, codedPhy)
                }
                // The pause sits outside exclusive, so other Bluetooth users can take the radio
                // between windows.
                delay(3000L)
            }
        }
    }

    /**
     * Scans one window of about twelve seconds, publishing a partial reading each second and a
     * complete one at the end unless the window failed.
     */
    private suspend fun scanWindow(
        scanner: BluetoothLeScanner,
        history: RadioObservationHistory,
        engine: BleObservationEngine,
        collector: Collector,
        codedPhy: Boolean,
    ) {
        // Same elapsed-realtime clock as ScanResult.timestampNanos, so the two can be compared
        // directly.
        val windowStart = SystemClock.elapsedRealtimeNanos()
        val gate = RadioWindowGate()
        val callback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                // Platform scan failures carry their error code and no Throwable.
                failWindow(gate, this@BleScanner, collector, errorCode)
            }

            // With a report delay of zero, results arrive one by one; any batch is unpacked
            // through the single-result path.
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Runs inside the same gate that close and fail use, so the handling is tied to
                // the window's state.
                gate.accept {
                try {
                // Drops results stamped before this window began or later than the current clock,
                // keeping each window's data to its own time span.
                if (result.timestampNanos < windowStart || result.timestampNanos > SystemClock.elapsedRealtimeNanos()) return@accept
                val record = result.scanRecord
                val name = record?.deviceName.orEmpty()
                // Copies the company-id keyed sparse array into a map; a missing record or missing
                // data gives an empty map.
                val manufacturerData = buildMap {
                    val data = record?.manufacturerSpecificData
                    if (data != null) repeat(data.size()) { put(data.keyAt(it), data.valueAt(it)) }
                }
                val manufacturerIds = manufacturerData.keys
                val serviceUuids = record?.serviceUuids.orEmpty().map(Any::toString)
                val serviceData = record?.serviceData.orEmpty().mapKeys { it.key.toString() }
                val address = result.device.address.orEmpty()
                val addressKind = addressKindOf(result, address)
                val frame = BleFrame(
                    atNanos = result.timestampNanos,
                    address = address,
                    addressKind = addressKind,
                    rssiDbm = result.rssi,
                    localName = name.takeIf(String::isNotBlank),
                    manufacturerIds = manufacturerIds,
                    manufacturerPayload = manufacturerData,
                    serviceUuids = serviceUuids,
                    serviceData = serviceData,
                    txPowerDbm = record?.txPowerLevel?.takeIf { it in -127..20 },
                    advertiseFlags = record?.advertiseFlags?.takeIf { it >= 0 },
                    rawPacketHash = BleObservationEngine.hashPacket(record?.bytes),
                )
                // Engine and observer see every frame, even when the classifier finds nothing.
                engine.observe(frame)
                frameObserver?.invoke(frame)
                val verdict = BleClassifier.classify(name, manufacturerIds, manufacturerData, serviceUuids, serviceData)
                // Tracker frames without a company and both Find My verdicts share one generic
                // category hint; None leaves no hint in history.
                val hint = when (verdict) {
                    is BleClassifier.Verdict.Tracker -> verdict.company ?: "nazwa kategorii lokalizatora"
                    is BleClassifier.Verdict.Manufacturer -> verdict.company
                    is BleClassifier.Verdict.FindMyFrame, is BleClassifier.Verdict.FindMyCompatible -> "nazwa kategorii lokalizatora"
                    BleClassifier.Verdict.None -> null
                }
                history.observe(address, result.timestampNanos, result.rssi, hint)
                collector.observeDevice(DeviceObservation(
                    RadioTransport.BLE,
                    address,
                    result.timestampNanos,
                    name,
                    result.rssi,
                    addressType = addressKind.label,
                    companies = manufacturerIds,
                    services = serviceUuids,
                    manufacturer = manufacturerIds.takeIf { it.isNotEmpty() }?.let(DeviceIdentity::companyText)
                        ?: DeviceIdentity.wifiManufacturer(address),
                    categoryHint = if (verdict is BleClassifier.Verdict.Tracker) {
                        verdict.company?.let { "Usługa lokalizatora: $it" } ?: "Nazwa sugeruje lokalizator"
                    } else if (verdict is BleClassifier.Verdict.FindMyFrame) {
                        "Ramka Apple zgodna z Find My / akcesoriami (0x12/0x07) — możliwy lokalizator (AirTag i podobne)"
                    } else if (verdict is BleClassifier.Verdict.FindMyCompatible) {
                        "Ramka Find My compatible / gen2 (typ 0x18)"
                    } else null,
                    addressWithheld = !DeviceIdentity.validAddress(address),
                ))
                } catch (error: SecurityException) {
                    // A permission loss during result handling fails the window with code -1.
                    failWindow(gate, this@BleScanner, collector, -1, error)
                }
                }
            }
        }
        try {
            val settings = scanSettings(codedPhy)
            scanner.startScan(null, settings, callback)
            // Each tick publishes an interim reading through the gate; a cancelled coroutine
            // leaves from inside delay and goes straight to finally.
            repeat(12) { delay(1000L); gate.accept { publish(history, engine, windowStart, collector, complete = false) } }
        } catch (error: SecurityException) {
            // Here this is the BleScanner itself, since scanWindow is a member; inside the
            // callback it had to be qualified.
            failWindow(gate, this, collector, -1, error)
        } catch (error: IllegalArgumentException) {
            // An IllegalArgumentException from startScan is reported as an unsupported feature.
            failWindow(gate, this, collector, ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED, error)
        } finally {
            // The gate is closed before stopScan, and finally also runs on cancellation, so the
            // scan is stopped on every exit path.
            gate.close()
            try {
                scanner.stopScan(callback)
            } catch (error: SecurityException) {
                // A permission error on stop is only logged as a diagnostic; no reading is
                // published for it.
                DiagnosticRuntime.capture(DiagnosticCode.PERMISSION, id, error)
            } catch (_: IllegalStateException) {
                // Bluetooth was turned off during the window, which ended its scan; the next pass
                // reports the adapter as off.
            }
        }
        // A window that recorded a failure keeps its UNAVAILABLE reading instead of being
        // overwritten with OK.
        if (!gate.failed()) publish(history, engine, windowStart, collector, complete = true)
    }

    /**
     * Runs inside gate.fail; with a Throwable, DiagnosticPrivacy.classify chooses the code, given
     * BLE_SCAN as a fallback, and without one BLE_SCAN is used, then an UNAVAILABLE reading
     * carries the code's action text and the event id.
     */
    private fun failWindow(
        gate: RadioWindowGate,
        scanner: BleScanner,
        collector: Collector,
        errorCode: Int,
        error: Throwable? = null,
    ) = gate.fail {
        val event = DiagnosticRuntime.capture(
            error?.let { DiagnosticPrivacy.classify(it, DiagnosticCode.BLE_SCAN) } ?: DiagnosticCode.BLE_SCAN,
            scanner.id,
            error,
            errorCode,
        )
        collector.update(scanner.reading(null, ReadingStatus.UNAVAILABLE, event.code.action).copy(
            diagnosticCode = event.code.code,
            diagnosticId = event.id,
        ))
    }

    private fun publish(
        history: RadioObservationHistory,
        engine: BleObservationEngine,
        windowStart: Long,
        collector: Collector,
        complete: Boolean,
    ) {
        // The window snapshot covers identifiers seen since windowStart; the unfiltered one covers
        // the whole session.
        val observations = history.snapshot(windowStart)
        val sessionObservations = history.snapshot()
        // Hints are collected over the whole session, so a category seen in an earlier window is
        // still listed.
        val observedHints = sessionObservations.flatMap { it.hints }.distinct()
        val newestSampleAt = observations.maxOfOrNull { it.lastNanos }
        val candidates = engine.trackerCandidates()
        // Counts only correlations classed as likely or possible trackers.
        val trackerCorrelations = engine.correlations().count {
            it.evidenceClass == BleEvidenceClass.LIKELY_TRACKER ||
                it.evidenceClass == BleEvidenceClass.POSSIBLE_TRACKER
        }
        val candidateText = BleObservationEngine.candidateCountsText(candidates.size, trackerCorrelations)
        val axes = engine.diagnosticAxes()
        val axesText = "Odebrane BLE: ${axes.received} · Find My: ${axes.findMy} · AirTag-likely: ${axes.airTagLikely} · podstawa ostrzeżenia: ${axes.trackingGrounds}."
        val summary = if (observedHints.isEmpty()) "Brak rozpoznanej kategorii." else "Wskazówki: ${observedHints.joinToString()}."
        // Example: an interim tick with no identifiers reports MEASURING, while the final publish
        // with none reports OK and value 0.
        val reading = reading(
            observations.size.toDouble(),
            if (!complete && observations.isEmpty()) ReadingStatus.MEASURING else ReadingStatus.OK,
            "${observations.size} identyfikatorów w oknie BLE · ${sessionObservations.size} w sesji. $axesText $summary $candidateText" +
                if (complete) " Okno zakończone." else " Okno w trakcie; obserwacje częściowe.",
        )
        // If nothing was seen, acquiredAtNanos falls back to the current clock. sampleCount includes
        // only samples taken at or after windowStart.
        collector.update(reading.copy(evidence = MeasurementEvidence(
            physicalSource = "bluetooth",
            acquiredAtNanos = newestSampleAt ?: SystemClock.elapsedRealtimeNanos(),
            windowStartNanos = windowStart,
            sampleCount = observations.sumOf { history -> history.samples.count { it.acquiredAtNanos >= windowStart } },
            quality = if (complete) DataQuality.GOOD else DataQuality.DEGRADED,
            kind = EvidenceKind.CONTEXT,
            qualityNote = "Liczba próbek dotyczy historii ograniczonej do 32 na identyfikator; maks. 256 identyfikatorów w RAM.",
        )))
    }

    /**
     * Every reading from this source shares its id, category, label and unit; only value, status
     * and detail vary.
     */
    private fun reading(value: Double?, status: ReadingStatus, detail: String) =
        SensorReading(id, SensorCategory.RADIO, "Bluetooth LE", value, "identyfikatorów", status, detail)

    /**
     * Cancelling the job interrupts the current window, whose finally block stops the platform
     * scan; clearing job lets start run again.
     */
    override fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * A blank address or either fixed placeholder address, compared ignoring case, is classed as
     * anonymous before any platform lookup.
     */
    private fun addressKindOf(result: ScanResult, address: String): BleAddressKind {
        if (address.isBlank() || address.equals("02:00:00:00:00:00", true) || address.equals("00:00:00:00:00:00", true))
            return BleAddressKind.ANONYMOUS
        // The device address type is read only on VANILLA_ICE_CREAM and newer; older releases
        // always get UNKNOWN.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) when (result.device.addressType) {
            android.bluetooth.BluetoothDevice.ADDRESS_TYPE_PUBLIC -> BleAddressKind.PUBLIC
            android.bluetooth.BluetoothDevice.ADDRESS_TYPE_RANDOM -> BleAddressKind.RANDOM
            else -> BleAddressKind.UNKNOWN
        } else BleAddressKind.UNKNOWN
    }

    /**
     * Low-latency, immediate, all-matches scan; codedPhy switches to a non-legacy scan on all
     * supported PHYs, otherwise a legacy scan on the 1M PHY.
     */
    private fun scanSettings(codedPhy: Boolean = false): ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setReportDelay(0L)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .setLegacy(!codedPhy)
        .setPhy(if (codedPhy) ScanSettings.PHY_LE_ALL_SUPPORTED else android.bluetooth.BluetoothDevice.PHY_LE_1M)
        .build()
}
