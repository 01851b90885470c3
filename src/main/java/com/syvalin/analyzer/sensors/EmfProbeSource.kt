/*
 * Reports the state of an external Bluetooth LE EMF probe to a Collector without ever producing a
 * measured value. start launches a coroutine that reads probeState and passes it to the collector
 * once right away and then every ten seconds, and stop cancels that loop. probeState checks for
 * BLE hardware, then whether the Bluetooth adapter is enabled, and picks one of three explanatory
 * messages.
 */
package com.syvalin.analyzer.sensors

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Źródło sondy EMF podłączanej przez Bluetooth LE.
 *
 * Nie generuje pozorowanych odczytów — zawsze zgłasza stan niedostępny z opisem przyczyny:
 * brak sprzętu BLE na tym urządzeniu, wyłączony Bluetooth albo brak podłączonej sondy.
 */
class EmfProbeSource(private val context: Context) : SensorSource {
    override val id = "emfprobe"

    /**
     * Set by start and cleared by stop, so it is null while no polling loop runs.
     */
    private var job: Job? = null

    override fun available(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    override fun start(scope: CoroutineScope, collector: Collector) {
        job = scope.launch {
            while (isActive) {
                collector.update(probeState())
                // delay is cancellable, so cancelling the job ends the loop here or at the
                // isActive check.
                delay(POLL_MS)
            }
        }
    }

    /**
     * Zwraca stan sondy: brak Bluetooth LE, wyłączony Bluetooth albo brak podłączonej sondy.
     */
    internal fun probeState(): SensorReading {
        if (!available()) {
            return reading("brak Bluetooth LE — sondy EMF nie da się podłączyć do tego urządzenia")
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        // A missing BluetoothManager or adapter, or any exception thrown by isEnabled, is treated
        // as Bluetooth being off.
        val enabled = runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        return when {
            !enabled ->
                reading("Bluetooth wyłączony — włącz go, aby podłączyć sondę EMF")
            else ->
                reading(
                    "brak sondy BLE. Pomiar pola elektrycznego (V/m) i mocy radiowej (dBm) " +
                        "prowadzi sonda zewnętrzna — aplikacja pokazuje wyłącznie odczyty z " +
                        "realnego pomiaru.",
                )
        }
    }

    /**
     * Every branch of probeState goes through here, so each reading has status UNAVAILABLE, a null
     * value and an empty unit.
     */
    private fun reading(detail: String): SensorReading = SensorReading(
        sensorId = id,
        category = SensorCategory.ENVIRONMENT,
        label = LABEL,
        value = null,
        unit = "",
        status = ReadingStatus.UNAVAILABLE,
        detail = detail,
    )

    override fun stop() {
        job?.cancel()
        // Clearing the reference makes a second stop call do nothing.
        job = null
    }

    companion object {
        private const val POLL_MS = 10_000L

        private const val LABEL = "Sonda EMF (E + B + RF)"
    }
}
