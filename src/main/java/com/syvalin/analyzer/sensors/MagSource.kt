/*
 * Turns magnetometer events into field-magnitude readings whose status comes from a rise above a
 * tracked background, not from a fixed µT level. start picks the calibrated sensor, or the
 * uncalibrated one if that is all there is. It then resets the shared Oversampler and
 * AdaptiveThreshold, fixes the warning and critical thresholds from the current gain and registers
 * a listener. Each event's vector length goes into the Oversampler, and only when that yields a
 * value is it fed to AdaptiveThreshold, classified with fieldStatus and published. stop
 * unregisters and resets both helpers, so a later start begins with no background.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.syvalin.analyzer.engine.AdaptiveThreshold
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.Oversampler
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope

/**
 * Adaptacyjny magnetometr (nadpróbkowanie + śledzenie tła).
 *
 * Próg ostrzegawczy/krytyczny jest ODCHYLENIEM OD BIEŻĄCEGO TŁA (AdaptiveThreshold),
 * a nie sztywną wartością w µT. Dopóki tło nie jest zebrane, status to MEASURING.
 */
class MagSource(private val context: Context) : SensorSource {
    override val id = ID

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var listener: SensorEventListener? = null

    private val over = Oversampler()
    /**
     * The same instance lives across start/stop cycles and is reset in both, so no baseline
     * carries over between sessions.
     */
    private val adaptive = AdaptiveThreshold(64, 4.0, 3, 24)
    /**
     * Counts every event with at least three values, including those the Oversampler swallows, so
     * the published rate reflects raw delivery rather than output windows.
     */
    private var sampleCount = 0
    /**
     * Elapsed-realtime reference for the rate estimate, set once per start.
     */
    private var startedElapsedMs = 0L

    /**
     * True if either the calibrated or the uncalibrated magnetic sensor exists, which matches the
     * fallback order in start.
     */
    override fun available(): Boolean =
        sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null ||
            sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        // Without a SensorManager nothing can be registered, so one UNAVAILABLE reading is
        // published and the listener stays null.
        val m = sm ?: run {
            collector.update(
                SensorReading(id, SensorCategory.ENVIRONMENT, LABEL, null, UNIT,
                    ReadingStatus.UNAVAILABLE, "brak magnetometru — ten telefon nie udostępnia pola B")
            )
            return
        }
        val calibrated = m.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // The uncalibrated sensor is queried only when no calibrated one exists, so a phone with
        // both uses the calibrated stream.
        val raw = if (calibrated == null) m.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) else null
        val sensor = calibrated ?: raw ?: run {
            collector.update(
                SensorReading(id, SensorCategory.ENVIRONMENT, LABEL, null, UNIT,
                    ReadingStatus.UNAVAILABLE, "brak magnetometru — ten telefon nie udostępnia pola B")
            )
            return
        }

        // Clears state left by a previous run before the first event can arrive.
        over.reset(); adaptive.reset(); sampleCount = 0
        startedElapsedMs = SystemClock.elapsedRealtime()
        val isRaw = sensor.type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
        // progi wyliczone raz, przed rejestracją listenera
        val gain = Sensitivity.gain(context, ID)
        // Both thresholds are µT of rise above the background. With gain 2 the critical threshold
        // is 60 µT and the warning 35 µT. A gain change takes effect only on the next start.
        val crit = criticalUt(gain)
        val warn = warningUt(gain)

        listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                if (e.values.size < 3) return
                val x = e.values[0].toDouble(); val y = e.values[1].toDouble(); val z = e.values[2].toDouble()
                // Euclidean length of the three axes; for example (30, 40, 0) gives 50 µT.
                val mag = sqrt(x * x + y * y + z * z)
                sampleCount++
                val now = SystemClock.elapsedRealtime()
                // A null from push means there is no output value yet, so nothing is classified or
                // published for this event.
                val env = over.push(mag, now) ?: return
                val dec = adaptive.update(env)
                val status = fieldStatus(env, dec, warn, crit)

                val gainBits = over.lastGainBits
                val n = over.lastCount
                // The note follows the same three-way split as fieldStatus: background not ready,
                // deviation confirmed, or ready without confirmation.
                val baselineNote = when {
                    !dec.ready -> "tło: zbieram baseline"
                    dec.confirmed -> "odchylenie od tła potwierdzone (Δ ${fmt(env - dec.baseline)} µT)"
                    else -> "tło ${fmt(dec.baseline)} µT · MAD ${fmt(dec.mad)}"
                }
                val axes = "Bx ${fmt1(x)}  By ${fmt1(y)}  Bz ${fmt1(z)}"
                // A count of one or less is reported as the first window.
                val oversampleNote = if (n > 1) {
                    "nadpróbkowanie $n próbek (~${"%.1f".format(gainBits)} bit)"
                } else "nadpróbkowanie: pierwsze okno"
                val origin = if (isRaw) "nieskalibrowany" else "kalibrowany"
                val detail = "pole ${fmt1(env)} µT · $axes · $origin · FASTEST · $oversampleNote" +
                    " · wzmocnienie programowe ×${"%.2f".format(gain)}" +
                    " · wzrost względem tła: próg ostrzeżenia ${fmt(warn)} µT / krytyczny ${fmt(crit)} µT" +
                    " · $baselineNote"

                // The reading carries the oversampled value, not the raw magnitude. The rate is
                // events per elapsed second: 500 events over 2000 ms give 250 Hz, and it is null
                // until the clock passes the start time. UNRELIABLE accuracy marks the evidence
                // INVALID but leaves the status unchanged.
                collector.update(
                    SensorReading(
                        sensorId = id,
                        category = SensorCategory.ENVIRONMENT,
                        label = LABEL,
                        value = env,
                        unit = UNIT,
                        status = status,
                        detail = detail,
                        evidence = MeasurementEvidence(
                            physicalSource = "magnetometer",
                            acquiredAtNanos = e.timestamp,
                            sampleCount = n.coerceAtLeast(1),
                            sampleRateHz = if (now > startedElapsedMs)
                                sampleCount * 1000.0 / (now - startedElapsedMs).coerceAtLeast(1) else null,
                            accuracy = e.accuracy,
                            quality = if (e.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) DataQuality.INVALID else DataQuality.GOOD,
                            kind = EvidenceKind.MEASUREMENT,
                            calibrated = !isRaw,
                            qualityNote = oversampleNote,
                        ),
                    )
                )
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        // The rate follows the maxHardware setting, read once per start.
        val rate = if (Sensitivity.maxHardware(context)) SensorManager.SENSOR_DELAY_FASTEST
                   else SensorManager.SENSOR_DELAY_GAME
        // listener was assigned just above, so the non-null assertion holds here.
        SensorRegistration.register(m, listener!!, sensor, rate)
    }

    override fun stop() {
        // Unregisters only when both a listener and a SensorManager exist; a second stop does
        // nothing because listener is already null.
        listener?.let { l -> sm?.let { SensorRegistration.unregister(it, l) } }
        listener = null
        over.reset(); adaptive.reset()
    }

    companion object {
        const val ID = "mag"
        const val LABEL = "Magnetometr"
        const val UNIT = "µT"
        // nominalne progi (dla gain = 1)
        const val NOMINAL_CRITICAL_UT = 120.0
        const val NOMINAL_WARNING_UT = 70.0
        /**
         * Gain is clamped to Sensitivity's range before dividing, so a higher gain lowers the
         * threshold in proportion.
         */
        fun criticalUt(gain: Double): Double =
            NOMINAL_CRITICAL_UT / gain.coerceIn(Sensitivity.MIN_GAIN, Sensitivity.MAX_GAIN)
        fun warningUt(gain: Double): Double =
            NOMINAL_WARNING_UT / gain.coerceIn(Sensitivity.MIN_GAIN, Sensitivity.MAX_GAIN)

        // Status liczony z przyrostu pola ponad tło, dopiero po potwierdzeniu odchylenia.
        internal fun fieldStatus(
            field: Double,
            decision: AdaptiveThreshold.Decision,
            warning: Double,
            critical: Double,
        ): ReadingStatus {
            // Until the background is ready every output is MEASURING, and an unconfirmed
            // deviation is OK whatever its size.
            if (!decision.ready) return ReadingStatus.MEASURING
            if (!decision.confirmed) return ReadingStatus.OK
            // The comparisons are strict. With gain 1, baseline 50 and field 170, delta is exactly
            // 120, which is not above critical, so the result is WARNING.
            val delta = field - decision.baseline
            return when {
                delta > critical -> ReadingStatus.CRITICAL
                delta > warning -> ReadingStatus.WARNING
                else -> ReadingStatus.OK
            }
        }

        /**
         * Locale.US keeps a dot as the decimal separator whatever the device locale is.
         */
        private fun fmt(v: Double) = "%.0f".format(Locale.US, v)
        private fun fmt1(v: Double) = "%.1f".format(Locale.US, v)
    }
}
