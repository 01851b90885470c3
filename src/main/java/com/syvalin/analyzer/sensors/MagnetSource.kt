/*
 * Watches for a strong, lasting magnetic field by comparing the median of the last WINDOW_SAMPLES
 * field magnitudes with a threshold. start registers a listener on the calibrated sensor, or on
 * the uncalibrated one when only that exists, and passes each event's vector length to onSample.
 * onSample updates the window and the time the median first reached the threshold on every sample.
 * It publishes at most once per PUBLISH_EVERY_MS, reporting WARNING once the median has stayed at
 * or above the threshold for SUSTAIN_MS. stop unregisters and clears the window and the sustain
 * timer.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.Dsp
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.calibration.CalibrationProfileStore
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope

/**
 * Magnes neodymowy / KOTWICA TRACKERA schowana w rzeczach.
 *
 * Wykrywamy POLE TRWAŁE (mediana modułu B z ostatnich próbek), NIE zmienność.
 * Ostrzeżenie pojawia się, gdy mediana utrzymuje się na progu lub powyżej przez SUSTAIN_MS.
 * Próg jest nominalny albo pochodzi z kalibracji tego telefonu; wynik publikowany
 * jest najwyżej raz na PUBLISH_EVERY_MS.
 */
class MagnetSource(private val context: Context) : SensorSource {

    override val id = "magnet"

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var listener: SensorEventListener? = null

    // Okno ostatnich WINDOW_SAMPLES próbek modułu B, z którego liczona jest mediana.
    private val window = ArrayDeque<Double>()
    /**
     * Wall-clock time at which the median first reached the threshold; 0 means it is currently
     * below.
     */
    private var aboveSince = 0L
    /**
     * Time of the last published reading. stop does not clear it, so a restart within a second of
     * the last publish waits before its first reading.
     */
    private var lastPublish = 0L

    /**
     * Only the calibrated sensor counts here, though start can also fall back to the uncalibrated
     * one.
     */
    override fun available(): Boolean = sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        val m = sm ?: run {
            collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, LABEL, null, UNIT,
                ReadingStatus.UNAVAILABLE, "brak magnetometru — nie wykryjemy magnesu ani kotwicy trackera"))
            return
        }
        val cal = m.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val uncal = if (cal == null) m.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) else null
        val sensor = cal ?: uncal ?: run {
            collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, LABEL, null, UNIT,
                ReadingStatus.UNAVAILABLE, "brak magnetometru — nie wykryjemy magnesu ani kotwicy trackera"))
            return
        }
        // This only changes the origin note in the text; the threshold logic is the same for both
        // sensor types.
        val usingRaw = sensor.type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED

        listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                if (e.values.size < 3) return
                val mag = sqrt(
                    e.values[0].toDouble() * e.values[0] +
                        e.values[1].toDouble() * e.values[1] +
                        e.values[2].toDouble() * e.values[2])
                onSample(mag, usingRaw, collector)
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Without maxHardware the rate here is UI, read once per start.
        val rate = if (Sensitivity.maxHardware(context)) SensorManager.SENSOR_DELAY_FASTEST
                   else SensorManager.SENSOR_DELAY_UI
        SensorRegistration.register(m, listener!!, sensor, rate)
    }

    private fun onSample(b: Double, raw: Boolean, collector: Collector) {
        val now = System.currentTimeMillis()
        window.addLast(b)
        // Keeps at most WINDOW_SAMPLES values, so until the window fills the median covers fewer
        // samples.
        while (window.size > WINDOW_SAMPLES) window.removeFirst()

        // Próg nominalny albo z kalibracji; przy kalibracji nadwyżka ponad wartość
        // odniesienia kanału jest dzielona przez wzmocnienie programowe.
        val (progRaw, fromCalibration) = Calibration.magnetThreshold(context, NOMINAL_THRESHOLD_UT)
        val gain = Sensitivity.gain(context, id)
        // With calibration only the part above the channel's reference is scaled: reference 50,
        // calibrated threshold 110 and gain 2 give 50 + 60/2 = 80 µT. With no reference, or no
        // calibration, the whole threshold is divided by gain.
        val prog = if (fromCalibration) {
            val channel = CalibrationProfileStore.load(context)
                ?.channel("magnet")
            val ref = channel?.referenceValue
            if (ref != null) {
                // A calibrated threshold below the reference gives zero excess, so the threshold
                // becomes the reference itself.
                val excess = (progRaw - ref).coerceAtLeast(0.0)
                ref + excess / gain
            } else progRaw / gain
        } else progRaw / gain
        // A single strong sample among 31 lower ones leaves the median near the background, so
        // brief spikes do not count.
        val stable = Dsp.median(window.toDoubleArray())
        // Uses >=, so a median exactly at the threshold counts. The start time is set only at the
        // first crossing, so the duration keeps growing.
        if (stable >= prog) {
            if (aboveSince == 0L) aboveSince = now
        } else {
            aboveSince = 0L
        }
        // For example, a first crossing at t followed by a sample at t + 900 ms is sustained,
        // since 900 ≥ 800.
        val sustained = aboveSince != 0L && (now - aboveSince) >= SUSTAIN_MS
        // Sustain state is updated before this throttle, so samples between publishes still count
        // toward SUSTAIN_MS.
        if (now - lastPublish < PUBLISH_EVERY_MS) return
        lastPublish = now

        // Only OK or WARNING can come out; this source never reports CRITICAL.
        val status = if (sustained) ReadingStatus.WARNING else ReadingStatus.OK
        val originNote = if (raw) "nieskalibrowany" else "kalibrowany (bias odjęty przez producenta)"
        // The seconds use integer division, so 900 ms of sustained field shows as 0 s.
        val detail = if (sustained) {
            "pole ${fmt(stable)} µT utrzymane ${(now - aboveSince) / 1000} s — możliwy magnes neodymowy " +
                "(kotwica trackera). To MOŻE być też głośnik, transformator lub zawias: odczep element i " +
                "sprawdź ręcznie. Próg ${fmt(prog)} µT."
        } else {
            "pole ${fmt(stable)} µT · próg ${fmt(prog)} µT · " +
                (if (fromCalibration) "próg z kalibracji tego telefonu" else "próg nominalny — wykonaj kalibrację") +
                " · $originNote"
        }
        collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, LABEL, stable, UNIT,
            status, detail))
    }

    override fun stop() {
        listener?.let { l -> sm?.let { SensorRegistration.unregister(it, l) } }
        listener = null
        // With the window and aboveSince reset, a restart has to refill the median and wait the
        // full SUSTAIN_MS again.
        aboveSince = 0L
        window.clear()
    }

    private fun fmt(v: Double) = "%.0f".format(Locale.US, v)

    companion object {
        private const val LABEL = "Magnes / kotwica trackera"
        private const val UNIT = "µT"
        const val WINDOW_SAMPLES = 32
        const val SUSTAIN_MS = 800L
        const val PUBLISH_EVERY_MS = 1000L
        const val NOMINAL_THRESHOLD_UT = 120.0
    }
}
