/*
 * Watches the magnitude of the magnetic field for lasting change. Each event's three axes are
 * combined into one magnitude and pushed into an Oversampler, and every value it releases goes to
 * onSample. onSample first averages 50 values into a baseline, then compares the mean of the last
 * 60 s against it. Timestamps of when the deviation crossed the alert, warning and return
 * thresholds drive a small state machine. Its messages are throttled to one per 2 s and repeated
 * every 10 s while the field stays out of range. start resets all state before registering, and
 * stop unregisters and returns to calibration.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.Oversampler
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope

/**
 * Tripwire: continuous magnetic “watchdog”.
 *
 * Zasada: najpierw kalibracja baseline (cisza pola otoczenia), potem
 * wieczna czujność. Alarm TRWAŁEJ zmiany pola (>25 µT utrzymane 30 s —
 * przemieszczony obiekt metalowy, dewiacja kompasu, zmiana stanu urządzenia)
 * odnawia się co 10 s aż pole wróci do baseline. Krótkie zaburzenie (<30 s)
 * nie alarmuje — po nim wraca normalny widok. Pomiar ciągły, ze świadomym
 * progowaniem trendu wobec adaptacyjnego baseline.
 */
class TripwireSource(context: Context) : SensorSource {
    override val id = "tripwire_native"
    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    override fun available() = mag != null

    private val over = Oversampler()
    private val calibSamples = ArrayList<Double>()
    private var baseline = 0.0
    private var armed = false                  // faza kalibracji -> czuwanie
    /**
     * Zero means "not currently above the threshold"; the warning and return timestamps use the
     * same convention.
     */
    private var highSinceMs = 0L               // kiedy ciągły alarm się zaczął
    private var returnSinceMs = 0L             // kiedy ciągły powrót do normy się zaczął
    private var alerted = false                // alert aktywny (pole poza normą)
    private var warned = false                 // ostrzeżenie „pole dryfuje" (>10 µT)
    private var warnSinceMs = 0L
    /**
     * Set only when a rebase happens; starting at 0 lets the first rebase go ahead without the 60
     * s gap.
     */
    private var lastRebaseCheckMs = 0L
    private var lastEmitMs = 0L
    /**
     * Reset to 0 on return to normal, so the next repeat after a new event is due at once.
     */
    private var lastRepeatMs = 0L
    private var listener: SensorEventListener? = null

    private val window = ArrayDeque<Sample>()

    private data class Sample(val ts: Long, val v: Double)

    companion object {
        const val CALIB_SAMPLES = 50
        const val ALERT_SHIFT_UT = 25.0
        const val ALERT_SUSTAIN_MS = 30_000L   // trwała zmiana >25 µT przez 30 s
        const val WARN_SHIFT_UT = 10.0         // wcześniejsze ostrzeżenie: >10 µT
        const val REPEAT_EVERY_MS = 10_000L    // ponawianie komunikatu do powrotu
        const val RETURN_SHIFT_UT = 5.0
        const val RETURN_SUSTAIN_MS = 10_000L
        const val WINDOW_MS = 60_000L          // trend: okno 60 s
        const val REBASE_AFTER_MS = 5 * 60_000L // >5 min poza normą -> nowy baseline
        const val EMIT_EVERY_MS = 2_000L
    }

    override fun start(scope: CoroutineScope, collector: Collector) {
        // With no magnetometer, the channel reports UNAVAILABLE and no listener is registered.
        if (mag == null) {
            collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Tripwire", null, "µT", ReadingStatus.UNAVAILABLE, "sensor niedostępny"))
            return
        }
        // Every field is reset here, so a restarted source recalibrates from scratch rather than
        // reusing an old baseline or timers.
        calibSamples.clear(); window.clear()
        baseline = 0.0; armed = false; highSinceMs = 0L; returnSinceMs = 0L
        alerted = false; warned = false; warnSinceMs = 0L; lastEmitMs = 0L; lastRebaseCheckMs = 0L; lastRepeatMs = 0L

        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // Euclidean magnitude of the three axes, for example (30, 40, 0) gives 50 µT, so
                // the reading does not depend on how the phone is turned.
                val raw = sqrt(
                    e.values[0].toDouble().let { it * it } +
                    e.values[1].toDouble().let { it * it } +
                    e.values[2].toDouble().let { it * it }
                )
                // Events for which the oversampler yields null are dropped, so calibration counts
                // oversampler outputs, not raw events.
                val m = over.push(raw) ?: return
                onSample(m, collector)
            }

            override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
        }
        listener = l
        over.reset()
        SensorRegistration.register(sm, l, mag, SensorManager.SENSOR_DELAY_FASTEST)
        collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Tripwire", null, "µT", ReadingStatus.MEASURING,
            "kalibracja: ustaw telefon i nie ruszaj (10 s)…"))
    }

    private fun onSample(m: Double, out: Collector) {
        // Wall-clock time at processing drives all timers; the event's own timestamp is not used.
        val now = System.currentTimeMillis()
        if (!armed) {
            calibSamples.add(m)
            // Once 50 values are collected they are averaged into the baseline and watching
            // begins; the trend window starts empty.
            if (calibSamples.size >= CALIB_SAMPLES) {
                baseline = calibSamples.sum() / calibSamples.size
                calibSamples.clear(); armed = true
                emitAndRestartThrottle(out, ReadingStatus.OK,
                    "czuwanie: baseline ${"%.0f".format(baseline)} µT — alert po trwałej zmianie >${ALERT_SHIFT_UT.toInt()} µT")
            }
            return
        }
        // trend = średnia z okna historii 60 s
        window.addLast(Sample(now, m))
        while (window.isNotEmpty() && now - window.first().ts > WINDOW_MS) window.removeFirst()
        // The window always holds at least the sample just added, so the division never sees zero.
        val trend = window.sumOf { it.v } / window.size
        val delta = kotlin.math.abs(trend - baseline)

        // A sample at or below 25 µT clears highSinceMs, so the 30 s alert timer restarts on any
        // dip. Example with baseline 48: trend 80 gives delta 32, which starts the alert and
        // warning timers and clears the return timer. Trend 51 gives delta 3, which clears both of
        // those and starts the return timer.
        if (delta > ALERT_SHIFT_UT) { if (highSinceMs == 0L) highSinceMs = now; returnSinceMs = 0L } else highSinceMs = 0L
        if (delta > WARN_SHIFT_UT) { if (warnSinceMs == 0L) warnSinceMs = now } else warnSinceMs = 0L
        if (delta < RETURN_SHIFT_UT) { if (returnSinceMs == 0L) returnSinceMs = now } else returnSinceMs = 0L

        // Adaptacyjny baseline: ciągłe, zdrowe odchylenie bez utraty sygnału przez 5 min
        // = zmiana otoczenia (nowa ściana/wyposażenie), przyjmujemy nowe tło
        if (now - lastRebaseCheckMs > 60_000L && highSinceMs != 0L && now - highSinceMs > REBASE_AFTER_MS) {
            baseline = trend; highSinceMs = 0L; alerted = false; lastRebaseCheckMs = now
            emitAndRestartThrottle(out, ReadingStatus.OK, "nowy baseline przyjęty (${"%.0f".format(baseline)} µT) — zmiana tła środowiska")
            return
        }
        // Everything below is throttled to one message per 2 s; the timers above still update on
        // every sample.
        if (now - lastEmitMs < EMIT_EVERY_MS) return
        lastEmitMs = now
        val repeatDue = now - lastRepeatMs >= REPEAT_EVERY_MS

        when {
            // This fires once per sustained excursion, after 30 s above 25 µT. It also clears
            // warned, so the alert replaces the drift warning.
            highSinceMs != 0L && now - highSinceMs >= ALERT_SUSTAIN_MS && !alerted -> {
                alerted = true; warned = false; lastRepeatMs = now
                emit(out, ReadingStatus.CRITICAL,
                    "pole magnetyczne zmieniło się TRWALE: ${"%.0f".format(trend)} µT vs baseline ${"%.0f".format(baseline)} µT (Δ${"%.0f".format(delta)} µT) — przemieszczono obiekt metalowy/urządzenie lub włączono zasilacz", delta)
            }
            // Return needs 10 s below 5 µT. While that holds, this branch matches on each
            // throttled sample, so the closing message is followed by plain status lines.
            returnSinceMs != 0L && now - returnSinceMs >= RETURN_SUSTAIN_MS -> {
                val wasAlerted = alerted || warned
                alerted = false; warned = false; lastRepeatMs = 0L
                if (wasAlerted) {
                    // powrót po alercie/ostrzeżeniu = zdarzenie zakończone
                    emit(out, ReadingStatus.OK, "pole wróciło do normy (${"%.0f".format(trend)} µT) — zdarzenie zakończone", delta)
                } else {
                    emit(out, ReadingStatus.OK, "czuwam: ${"%.0f".format(trend)} µT (Δ${"%.0f".format(delta)} µT)", delta)
                }
            }
            // alerted stays set even when delta falls between 5 and 25 µT; only a sustained return
            // or a rebase clears it.
            alerted -> {
                // alert trwa: komunikat ponawiamy co 10 s aż do wyraźnego powrotu normy
                if (repeatDue) {
                    lastRepeatMs = now
                    emit(out, ReadingStatus.WARNING, "pole wciąż poza normą: Δ${"%.0f".format(delta)} µT (alert aktywny)", delta)
                }
            }
            warnSinceMs != 0L && !warned -> {
                // wcześniejsze ostrzeżenie: pole odchylone o >10 µT od baseline
                warned = true; lastRepeatMs = now
                emit(out, ReadingStatus.WARNING, "pole dryfuje: Δ${"%.0f".format(delta)} µT od baseline — narastająca zmiana w otoczeniu", delta)
            }
            // If warned is set but delta sits between 5 and 10 µT, no branch matches and nothing
            // is emitted until the field returns or drifts again.
            warnSinceMs != 0L && warned && repeatDue -> {
                lastRepeatMs = now
                emit(out, ReadingStatus.WARNING, "pole nadal poza normą: Δ${"%.0f".format(delta)} µT", delta)
            }
            !alerted && !warned -> emit(out, ReadingStatus.OK, "czuwam: ${"%.0f".format(trend)} µT (Δ${"%.0f".format(delta)} µT)", delta)
        }
    }

    private fun emitAndRestartThrottle(out: Collector, status: ReadingStatus, detail: String) {
        // Restarting the throttle here holds off the next regular message for 2 s after the
        // calibration or rebase notice. These notices carry no value.
        lastEmitMs = System.currentTimeMillis(); emit(out, status, detail, null)
    }

    private fun emit(out: Collector, status: ReadingStatus, detail: String, value: Double?) {
        out.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Tripwire", value, "µT", status, detail))
    }

    override fun stop() {
        listener?.let { SensorRegistration.unregister(sm, it) }
        listener = null
        // Clearing armed makes the next samples recalibrate. start resets the remaining fields.
        armed = false; window.clear(); calibSamples.clear()
    }
}
