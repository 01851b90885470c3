/*
 * Detects AC magnetic fields with the magnetometer by comparing live readings against a background
 * level and searching for a mains-band spectral peak. Each sensor event is buffered, and at most
 * every 250 ms of sensor time one reading is published to the collector. The code first waits 3 s,
 * then fixes the baseline as the median field magnitude. After that it reports the deviation from
 * the baseline, plus a 45–55 Hz peak when the last 512 samples allow a valid spectrum. Calling
 * start resets all shared state, and stop unregisters the listener and clears the buffer.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.Dsp
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.SpectralAnalysis

import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope

/**
 * Szukanie przewodow AC magnetometrem: po 3 s nieruchomo tlo to mediana modulu pola,
 * potem FFT osi X/Y/Z na 512 probkach (min. 150 Hz) i szukanie skladowej 45-55 Hz.
 */
class AcScanSource(context: Context) : SensorSource {
    override val id = "acscan_native"
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Prefers the uncalibrated magnetometer and falls back to the calibrated one; null when
     * neither exists, which makes available() false.
     */
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
        ?: manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private var listener: SensorEventListener? = null
    private data class Sample(val ts: Long, val x: Double, val y: Double, val z: Double, val accuracy: Int) {
        val magnitude = sqrt(x * x + y * y + z * z)
    }
    private val samples = ArrayDeque<Sample>()
    private var started: Long? = null
    private var baseline: Double? = null
    private var lastPublish = 0L

    override fun available() = sensor != null
    override fun start(scope: CoroutineScope, collector: Collector) {
        val sensor = sensor
        if (sensor == null) {
            collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Przewody AC", null, "µT", ReadingStatus.UNAVAILABLE, "brak magnetometru"))
            return
        }
        // Resets the buffer, start time, baseline and throttle so a restarted scan measures a
        // fresh background.
        samples.clear(); started = null; baseline = null; lastPublish = 0L
        val l = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val sample = Sample(event.timestamp, event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(), event.accuracy)
                if (started == null) started = sample.ts
                samples += sample
                // Keeps at most the 1024 newest samples, which is also the pool the baseline
                // median is taken from.
                while (samples.size > 1024) samples.removeFirst()
                // Throttles publishing: with lastPublish at 1.0 s, an event at 1.2 s returns early
                // and one at 1.25 s publishes.
                if (sample.ts - lastPublish < 250_000_000L) return
                lastPublish = sample.ts
                // Stable once 3 s have passed since the first sample; for example, started at 10.0
                // s means stable from 13.0 s.
                val stable = sample.ts - (started ?: sample.ts) >= 3_000_000_000L
                if (stable && baseline == null) {
                    // Computed only once per start, so later movement does not move the baseline.
                    baseline = Dsp.median(samples.map { it.magnitude }.toDoubleArray())
                }
                // Null until the baseline exists; the message branches after !stable can format it
                // because stability always sets the baseline first.
                val prominence = baseline?.let { kotlin.math.abs(sample.magnitude - it) }
                val set = samples.takeLast(512)
                val timing = SpectralAnalysis.timing(set.map { it.ts }.toLongArray())
                // A spectrum needs a full 512-sample window, usable timing, at least 150 Hz and no
                // unreliable sample anywhere in the window.
                val complete = set.size == 512 && timing.usable && timing.sampleRateHz >= 150.0 && set.all { it.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE }
                val spectrum = if (complete) SpectralAnalysis.signedAxes(
                    set.map { it.x }.toDoubleArray(), set.map { it.y }.toDoubleArray(), set.map { it.z }.toDoubleArray(), timing.sampleRateHz, 512
                ) else null
                val grid = spectrum?.peaks(45.0, 55.0, 8.0)?.firstOrNull()
                // Branch order matters: the stability hint wins over the accuracy warning, and a
                // found peak wins over an incomplete window.
                val message = when {
                    !stable -> "tło: trzymaj nieruchomo przez 3 s"
                    sample.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE -> "magnetometr wymaga powtórzenia odczytu (dokładność chwilowo obniżona)"
                    grid != null -> "składowa ${"%.1f".format(grid.hz)} Hz; Δ${"%.1f".format(prominence)} µT; możliwe zasilanie, nie identyfikacja urządzenia"
                    !complete -> "Δ${"%.1f".format(prominence)} µT; brak poprawnego pasma 50 Hz — tylko zmiana pola"
                    else -> "Δ${"%.1f".format(prominence)} µT; brak wyraźnej składowej 50 Hz"
                }
                collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Przewody AC", prominence, "µT",
                    if (!stable) ReadingStatus.MEASURING else if (sample.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) ReadingStatus.UNAVAILABLE else ReadingStatus.OK,
                    message,
                    evidence = MeasurementEvidence("magnetometer", null, sample.ts, set.firstOrNull()?.ts, null, "elapsedRealtime", timing.sampleRateHz, set.size, null, null, sample.accuracy,
                        if (sample.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) DataQuality.INVALID else DataQuality.GOOD, EvidenceKind.CONTEXT,
                        peakHz = spectrum?.peaks(45.0, 55.0, 8.0)?.firstOrNull()?.hz)))
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        listener = l; SensorRegistration.register(manager, l, sensor, SensorManager.SENSOR_DELAY_FASTEST)
    }
    /**
     * Clears samples, but the baseline and start time are only reset on the next start.
     */
    override fun stop() { listener?.let { SensorRegistration.unregister(manager, it) }; listener = null; samples.clear() }
}
