/*
 * Accelerometer events arrive through a listener callback into a deque, and a coroutine ticking
 * once a second turns the newest FFT_N samples into a dominant-frequency reading. start registers
 * the listener and launches the loop, and stop undoes both, so the deque is the state that the
 * callback and the analysis share. Each tick passes three gates in order: enough samples, then
 * regular, fresh and reliable timing, then a peak search in the signed-axis PSD. Every outcome
 * goes through publish as one SensorReading.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.SpectralAnalysis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque

/** Widmo drgań z akcelerometru. Co sekundę analizuje ostatnie FFT_N próbek
 *  i raportuje częstotliwość dominującą, o ile próbkowanie jest regularne,
 *  świeże i żadna próbka nie ma statusu niewiarygodnego. */
class VibrationSpectrumSource(private val context: Context) : SensorSource {
    override val id = "vibspectrum"
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Uses the uncalibrated accelerometer first and falls back to the calibrated one. The value is
     * null when neither exists, which available() and start both check.
     */
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var listener: SensorEventListener? = null
    private var job: Job? = null
    /**
     * The callback appends here and analyze reads from here.
     */
    private val samples = ArrayDeque<Sample>()

    private data class Sample(val ts: Long, val x: Double, val y: Double, val z: Double, val accuracy: Int)

    override fun available(): Boolean = sensor != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        // Without a sensor, start publishes UNAVAILABLE once and launches nothing, so no later
        // readings follow.
        if (sensor == null) { publish(collector, ReadingStatus.UNAVAILABLE, "brak akcelerometru"); return }
        // Clearing first keeps samples from an earlier run out of the new window.
        samples.clear()
        listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                samples.addLast(Sample(event.timestamp, event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(), event.accuracy))
                // Caps the buffer at 2048 samples, so the 1024-sample frame always comes from the
                // newest data.
                while (samples.size > FFT_N * 2) samples.removeFirst()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        SensorRegistration.register(manager, listener!!, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        job = scope.launch {
            while (isActive) {
                analyze(collector)
                delay(1_000)
            }
        }
    }

    private fun analyze(collector: Collector) {
        // Below 1024 samples the reading reports progress, such as 300/1024, and carries no value.
        if (samples.size < FFT_N) {
            publish(collector, ReadingStatus.MEASURING, "zbieranie próbek: ${samples.size}/$FFT_N")
            return
        }
        val frame = samples.takeLast(FFT_N)
        val timing = SpectralAnalysis.timing(frame.map { it.ts }.toLongArray())
        // Measures the age of the newest sample against the elapsed-realtime clock. A frame older
        // than 2 s counts as stale, for example when events stop arriving.
        val ageNs = SystemClock.elapsedRealtimeNanos() - frame.last().ts
        val stale = ageNs > 2_000_000_000L
        // One unreliable sample anywhere in the frame rejects the whole frame.
        val stable = timing.usable && !stale && frame.none { it.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE }
        // Evidence is built before the gate, so a rejected frame still reports its window, sample
        // count and rate, marked INVALID.
        val evidence = MeasurementEvidence("accelerometer", acquiredAtNanos = frame.last().ts,
            windowStartNanos = frame.first().ts, sampleCount = frame.size, sampleRateHz = timing.sampleRateHz,
            accuracy = frame.last().accuracy,
            quality = if (stable) DataQuality.GOOD else DataQuality.INVALID, kind = EvidenceKind.MEASUREMENT)
        if (!stable) {
            publish(collector, ReadingStatus.UNAVAILABLE, "próbki nieregularne — widmo czeka na stabilny odczyt", evidence = evidence)
            return
        }
        val x = frame.map { it.x }.toDoubleArray()
        val y = frame.map { it.y }.toDoubleArray()
        val z = frame.map { it.z }.toDoubleArray()
        val psd = SpectralAnalysis.signedAxes(x, y, z, timing.sampleRateHz, FFT_N)
        // The threshold falls as gain rises but never goes below 4. Gain 1 gives 8, gain 0.5 gives
        // 16, and gain 4 would give 2 but is raised to 4.
        val threshold = (8.0 / Sensitivity.gain(context, id)).coerceAtLeast(4.0)
        // The search band runs from 5 Hz up to the lower of 200 Hz and 45% of the sample rate. A
        // 400 Hz rate gives 180 Hz and a 500 Hz rate gives 200 Hz. Only the first peak returned is
        // used.
        val dominant = psd.peaks(5.0, minOf(200.0, timing.sampleRateHz * .45), threshold).firstOrNull()
        val value = dominant?.hz
        val detail = if (dominant == null) "brak wyraźnej dominanty; PSD osi podpisanych"
        else "dominanta ${"%.1f".format(dominant.hz)} Hz; źródło mechaniczne nieznane — nie dowód podsłuchu"
        // A successful result relabels the evidence as CONTEXT and attaches the peak. The value
        // stays null when no peak was found.
        publish(collector, ReadingStatus.OK, detail, value, evidence.copy(kind = EvidenceKind.CONTEXT, peakHz = value))
    }

    private fun publish(collector: Collector, status: ReadingStatus, detail: String,
                        value: Double? = null, evidence: MeasurementEvidence? = null) {
        // When no evidence is passed, the reading gets placeholder evidence with UNKNOWN quality.
        collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Widmo drgań", value, "Hz",
            status, detail, evidence = evidence ?: MeasurementEvidence("accelerometer", quality = DataQuality.UNKNOWN,
                kind = EvidenceKind.CONTEXT)))
    }

    /**
     * Unregistering first stops the callback from appending before the job is cancelled and the
     * buffer is emptied.
     */
    override fun stop() { listener?.let { SensorRegistration.unregister(manager, it) }; listener = null; job?.cancel(); job = null; samples.clear() }

    companion object { const val FFT_N = 1024 }
}
