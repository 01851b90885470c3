/*
 * Runs repeated Bluetooth Classic discovery windows and turns each one into a count reading plus
 * per-device observations. start launches an IO loop that, inside the shared Bluetooth scheduler's
 * exclusive block, checks the adapter and calls scanWindow, then pauses for 3 s. scanWindow
 * registers a broadcast receiver, starts discovery, waits up to 16 s for the finished broadcast
 * and then summarises what the history recorded since the window began. One
 * RadioObservationHistory is created per launched loop, so its session totals span every window of
 * that loop. Failures set a flag and report a diagnostic reading instead of a summary.
 */
package com.syvalin.analyzer.sensors

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.DeviceObservation
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.RadioObservationHistory
import com.syvalin.analyzer.engine.RadioScanScheduler
import com.syvalin.analyzer.engine.RadioTransport
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.WifiRelation
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bluetooth Classic. Okna discovery są wykonywane na wyłączność przez wspólny
 * harmonogram radia Bluetooth, co zapobiega nakładaniu radiowych okien skanowania.
 */
class ClassicBtScanner(context: Context) : SensorSource {
    override val id = "bt_classic"
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The running loop. start does nothing while it is active, and stop cancels it and clears it.
     */
    private var job: Job? = null

    /**
     * Only reports that an adapter exists. Whether Bluetooth is enabled is checked again in each
     * window.
     */
    override fun available(): Boolean = manager.adapter != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            val history = RadioObservationHistory()
            collector.update(reading(null, ReadingStatus.MEASURING, "Oczekuję na okno Bluetooth klasycznego; BLE korzysta z tego samego radia"))
            while (isActive) {
                RadioScanScheduler.bluetooth.exclusive {
                    // The adapter is read again on every pass, so turning Bluetooth off between
                    // windows yields an UNAVAILABLE reading instead of a scan on a disabled radio.
                    val adapter = manager.adapter
                    if (adapter == null || !adapter.isEnabled) {
                        collector.update(reading(
                            null,
                            ReadingStatus.UNAVAILABLE,
                            "Bluetooth niedostępny lub wyłączony",
                        ))
                        // Leaves only this window. The loop still waits and tries again, so the
                        // UNAVAILABLE reading repeats about every 3 s while Bluetooth stays off.
                        return@exclusive
                    }
                    scanWindow(adapter, history, collector)
                }
                // The pause sits outside the exclusive block, so this scanner does not hold the
                // radio window while it is idle.
                delay(IDLE_BETWEEN_WINDOWS_MS)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun scanWindow(
        adapter: BluetoothAdapter,
        history: RadioObservationHistory,
        collector: Collector,
    ) {
        // Cleared in finally, so broadcasts that arrive after the window has ended are dropped by
        // the receiver.
        val active = AtomicBoolean(true)
        // Completed by DISCOVERY_FINISHED or by a receiver failure. Completing it again is a
        // no-op, so a duplicate broadcast is harmless.
        val finished = CompletableDeferred<Unit>()
        // Lets the waiting code skip the summary once a failure has already been reported.
        val failed = AtomicBoolean(false)
        // Elapsed-realtime start of the window. It bounds the window snapshot and the sample count
        // below.
        val windowStartedAtNanos = SystemClock.elapsedRealtimeNanos()

        // Marks the window as failed and reports the diagnostic to the collector.
        fun failure(cause: Throwable? = null) {
            failed.set(true)
            // Only a real exception is classified. A false return from startDiscovery is reported
            // as plain SOURCE.
            val diagnosticCode = if (cause == null) DiagnosticCode.SOURCE
            else DiagnosticPrivacy.classify(cause, DiagnosticCode.SOURCE)
            val diagnostic = DiagnosticRuntime.capture(
                diagnosticCode,
                id,
                cause,
            )
            collector.update(reading(
                null,
                ReadingStatus.UNAVAILABLE,
                "Nie wykonano discovery BR/EDR. ${diagnostic.code.action}",
            ).copy(
                diagnosticCode = diagnostic.code.code,
                diagnosticId = diagnostic.id,
            ))
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!active.get()) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        try {
                            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                                ?: return
                            // Short.MIN_VALUE marks a missing RSSI extra, so a broadcast without
                            // RSSI gives null instead of -32768 dBm.
                            val raw = intent.getShortExtra(
                                BluetoothDevice.EXTRA_RSSI,
                                Short.MIN_VALUE,
                            ).toInt()
                            val rssi = if (raw == Short.MIN_VALUE.toInt()) null else raw
                            val address = device.address ?: ""
                            history.observe(address, SystemClock.elapsedRealtimeNanos(), rssi)
                            collector.observeDevice(
                                DeviceObservation(
                                    transport = RadioTransport.CLASSIC,
                                    address = device.address ?: "",
                                    observedAtNanos = SystemClock.elapsedRealtimeNanos(),
                                    name = device.name ?: "",
                                    rssiDbm = rssi,
                                    wifiRelation = WifiRelation.UNKNOWN, // Bluetooth BR/EDR does not tell the Wi-Fi network
                                )
                            )
                        } catch (error: SecurityException) {
                            // Completing finished here wakes the waiting coroutine at once instead
                            // of leaving it to wait out the 16 s budget.
                            failure(error)
                            finished.complete(Unit)
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        finished.complete(Unit)
                    }
                }
            }
        }
        var discoveryStarted = false
        var receiverRegistered = false
        try {
            // Another discovery is already running, so the window returns before registering or
            // starting anything. Both flags stay false and finally has nothing to undo.
            if (adapter.isDiscovering) {
                collector.update(reading(
                    null,
                    ReadingStatus.MEASURING,
                    "Radio zajęte przez inne discovery; brak nowego własnego pomiaru",
                ))
                return
            }

            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // Registered before startDiscovery so that ACTION_FOUND broadcasts from the very start
            // of discovery are not missed.
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true

            // Set only when this call started discovery, so finally cancels only a discovery that
            // this window owns.
            discoveryStarted = adapter.startDiscovery()
            if (!discoveryStarted) {
                failure()
                return
            }
            // A timeout yields null, which maps to false. For example, with no FINISHED broadcast
            // within 16000 ms the reading gets status MEASURING and quality DEGRADED instead of OK
            // and GOOD.
            val completed = withTimeoutOrNull(BUDGET_MS) {
                finished.await()
                true
            } ?: false
            // A receiver failure has already sent its own UNAVAILABLE reading, so no summary is
            // added.
            if (failed.get()) return
            // The snapshot limited to this window feeds the reading's value, while the unbounded
            // snapshot below gives the session total.
            val observations = history.snapshot(windowStartedAtNanos)
            // With no devices seen, the evidence time falls back to the current time.
            val latestMeasurementAtNanos = observations.maxOfOrNull { it.lastNanos }
                ?: SystemClock.elapsedRealtimeNanos()
            val samples = observations.flatMap { it.samples }
            // Samples without RSSI are skipped. For example, samples of -70, null and -55 give
            // -55.
            val strongest = samples.mapNotNull { it.rssiDbm }.maxOrNull()
            val detail = buildString {
                append("${observations.size} identyfikatorów BR/EDR w oknie")
                append(" · ${history.snapshot().size} w sesji")
                if (strongest != null) append(" · najsilniejszy $strongest dBm (nie jest odległością)")
                if (completed) append(". Widoczne tylko urządzenia w trybie wykrywalnym; brak oceny zamiaru.")
                else append(". Okno ograniczone do 16 s; system nie potwierdził zakończenia.")
            }
            val completedStatus = if (completed) ReadingStatus.OK else ReadingStatus.MEASURING
            val completedQuality = if (completed) DataQuality.GOOD else DataQuality.DEGRADED
            val reading = reading(
                value = observations.size.toDouble(),
                status = completedStatus,
                detail = detail,
            )
            collector.update(
                reading.copy(
                    evidence = MeasurementEvidence(
                        physicalSource = "bluetooth",
                        acquiredAtNanos = latestMeasurementAtNanos,
                        windowStartNanos = windowStartedAtNanos,
                        sampleCount = samples.count { it.acquiredAtNanos >= windowStartedAtNanos },
                        quality = completedQuality,
                        kind = EvidenceKind.CONTEXT,
                        qualityNote =
                            "Historia RAM: do 256 identyfikatorów i 32 próbek RSSI na identyfikator.",
                    ),
                ),
            )
        } catch (error: SecurityException) {
            failure(error)
        } finally {
            // Cleared first, so broadcasts delivered during cleanup are ignored.
            active.set(false)
            if (discoveryStarted) {
                try {
                    // A SecurityException here is only captured as a PERMISSION diagnostic. The
                    // window's reading has already been sent.
                    adapter.cancelDiscovery()
                } catch (error: SecurityException) {
                    DiagnosticRuntime.capture(DiagnosticCode.PERMISSION, id, error)
                }
            }
            if (receiverRegistered) {
                // Any failure to unregister is swallowed so the loop can go on.
                runCatching { appContext.unregisterReceiver(receiver) }
            }
        }
    }

    /**
     * Fixes the sensor id, category, label and unit. value is the number of identifiers seen in
     * the window, or null for readings that only carry a status.
     */
    private fun reading(value: Double?, status: ReadingStatus, detail: String) = SensorReading(
        sensorId = id,
        category = SensorCategory.RADIO,
        label = "Bluetooth klasyczny",
        value = value,
        unit = "identyfikatorów",
        status = status,
        detail = detail,
    )

    override fun stop() {
        // Cancelling the job reaches scanWindow's wait, and its finally block still cancels
        // discovery and unregisters the receiver.
        job?.cancel()
        job = null
    }

    private companion object {
        const val BUDGET_MS = 16_000L
        const val IDLE_BETWEEN_WINDOWS_MS = 3_000L
    }
}
