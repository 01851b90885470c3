/*
 * Turns barometer samples into status readings for a Collector. The listener passes each raw value
 * to the Oversampler, and only the non-null results reach onPressure, which runs a CALIBRATING,
 * ARMED and DOOR state machine over a fast and a slow EMA. The EMA, baseline and timing fields are
 * shared by start, onPressure and stop, and start resets them before it registers the listener.
 * Every reading goes through publish, which records the send time so that routine status reports
 * come at most once per PUBLISH_INTERVAL_MS.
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
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * BaroGuard — detekcja otwarcia drzwi/okna przez nagły skok ciśnienia.
 *
 * Detekcja:
 *  1. Przez [CALIBRATION_MS] po starcie uśredniamy ciśnienie (oversampler + EMA) jako baseline "zamknięte pomieszczenie".
 *  2. Gdy |fast − slow| > [DOOR_DELTA_HPA] → ALARM "możliwe otwarcie drzwi/okna" (CRITICAL).
 *  3. Po powrocie odchyłki < [RETURN_DELTA_HPA] → ponowne czuwanie (ARMED).
 *
 * Dryf pogodowy jest niesiony przez wolną EMA; trwała zmiana tła > [REBASE_DELTA_HPA]
 * po [REBASE_AFTER_MS] jest przyjmowana jako nowy baseline.
 */
class BaroGuardSource(context: Context) : SensorSource {
    override val id = "baro_guard"

    private val sensorManager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
    /**
     * Not every push yields a value: onPressure runs only when push returns non-null.
     */
    private val over = Oversampler()

    // fast & slow EMA rejestry
    private var emaFast = 0.0
    /**
     * Slow average that follows the background level; the gap between it and emaFast is the
     * detection signal.
     */
    private var emaSlow = 0.0
    private var hasBaseline = false
    /**
     * Holds the start of calibration, then the time of the last arming or rebase; the rebase delay
     * is measured from it.
     */
    private var armedAtMs = 0L
    private var lastPublishMs = 0L
    /**
     * Reference level for the drift check; it changes only when calibration ends or a rebase is
     * accepted.
     */
    private var publishedBaseline: Double = 0.0
    private var listener: SensorEventListener? = null

    private enum class State { CALIBRATING, ARMED, DOOR }
    private var state = State.CALIBRATING

    override fun available() = sensor != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        if (sensor == null) {
            collector.update(
                SensorReading(id, SensorCategory.ENVIRONMENT, "BaroGuard — otwarcie drzwi/okna",
                    value = null, unit = "hPa",
                    status = ReadingStatus.UNAVAILABLE, detail = "sensor niedostępny")
            )
            return
        }
        // Clearing the registers makes a restarted source calibrate again instead of reusing an
        // old baseline.
        emaFast = 0.0; emaSlow = 0.0; hasBaseline = false; state = State.CALIBRATING
        armedAtMs = System.currentTimeMillis()
        lastPublishMs = 0L
        publishedBaseline = 0.0

        val l = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val v = event.values[0].toDouble()
                over.push(v)?.let { onPressure(it, collector) }
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
        }
        listener = l
        over.reset()
        SensorRegistration.register(sensorManager, l, sensor, SensorManager.SENSOR_DELAY_FASTEST)

        publish(collector, ReadingStatus.MEASURING, "kalibracja: trzymaj pokój zamknięty (~30 s)…", null)
    }

    private fun onPressure(p: Double, collector: Collector) {
        val now = System.currentTimeMillis()
        if (!hasBaseline) {
            // kalibracja 30 s — ciągle aktualizujemy EMA fast/slow, baseline przyjmujemy po 30 s
            emaFast = if (emaFast == 0.0) p else emaFast * 0.9 + p * 0.1
            emaSlow = if (emaSlow == 0.0) p else emaSlow * 0.995 + p * 0.005
            if (now - armedAtMs >= CALIBRATION_MS) {
                hasBaseline = true
                publishedBaseline = emaSlow
                // Snapping fast onto slow starts the armed phase with a delta of zero, so a
                // calibration gap cannot raise an alarm at once.
                emaFast = emaSlow
                state = State.ARMED
                emit(collector, ReadingStatus.OK, "czuwanie: baseline ${"%.1f".format(publishedBaseline)} hPa — wykryję otwarcie drzwi/okna")
            }
            return
        }
        // EMA fast i slow
        emaFast = emaFast * (1 - 0.12) + p * 0.12
        emaSlow = emaSlow * (1 - 0.001) + p * 0.001

        val delta = abs(emaFast - emaSlow)
        when (state) {
            State.CALIBRATING -> Unit // nie powinno się zdarzyć
            State.ARMED -> {
                if (delta > DOOR_DELTA_HPA) {
                    state = State.DOOR
                    emit(collector, ReadingStatus.CRITICAL, "skok ciśnienia Δ${"%.2f".format(delta)} hPa — możliwe otwarcie drzwi/okna")
                    return
                }
                // The drift check and the routine status report run only once the publish interval
                // has passed.
                if (now - lastPublishMs >= PUBLISH_INTERVAL_MS) {
                    val drift = abs(emaSlow - publishedBaseline)
                    // If the drift is too large but REBASE_AFTER_MS has not yet passed, nothing is
                    // sent and the check repeats on a later sample.
                    if (drift > REBASE_DELTA_HPA) {
                        if (now - armedAtMs > REBASE_AFTER_MS) {
                            // Stabilne nowe tło (np. zmiana pogody) → przyjmij nowy baseline
                            publishedBaseline = emaSlow
                            // Resetting the arm time means another rebase needs a further five
                            // minutes.
                            armedAtMs = now
                            emit(collector, ReadingStatus.WARNING, "zmiana tła ciśnienia — nowy baseline ${"%.1f".format(publishedBaseline)} hPa przyjęty")
                            return
                        }
                    } else {
                        publish(collector, ReadingStatus.OK, "ciśnienie ${"%.1f".format(emaSlow)} hPa (Δ${"%.2f".format(delta)})", delta)
                    }
                }
            }
            State.DOOR -> {
                // The 0.15 hPa threshold to enter DOOR and the 0.05 hPa threshold to leave it give
                // hysteresis, so a delta near one threshold cannot flip the state on every sample.
                if (delta < RETURN_DELTA_HPA) {
                    state = State.ARMED
                    // Rearming also restarts the rebase timer.
                    armedAtMs = now
                    emit(collector, ReadingStatus.OK, "ciśnienie wróciło do normy — zamknięto drzwi/okno?")
                    return
                }
                if (now - lastPublishMs >= PUBLISH_INTERVAL_MS) {
                    publish(collector, ReadingStatus.CRITICAL, "drzwi/okno nadal otwarte (Δ${"%.2f".format(delta)} hPa)", delta)
                }
            }
        }
    }

    private fun emit(collector: Collector, status: ReadingStatus, detail: String) {
        val delta = abs(emaFast - emaSlow)
        publish(collector, status, detail, delta)
    }

    private fun publish(collector: Collector, status: ReadingStatus, detail: String, delta: Double?) {
        // Any emitted event also pushes back the next routine report, since both share this
        // timestamp.
        lastPublishMs = System.currentTimeMillis()
        collector.update(
            SensorReading(
                sensorId = id, category = SensorCategory.ENVIRONMENT,
                label = "BaroGuard — otwarcie drzwi/okna",
                value = if (status == ReadingStatus.MEASURING) null else emaSlow,
                unit = "hPa", status = status, detail = detail
            )
        )
    }

    override fun stop() {
        listener?.let { SensorRegistration.unregister(sensorManager, it) }
        listener = null
        // The EMA registers are left as they are here; the next start clears them.
        hasBaseline = false
        state = State.CALIBRATING
    }

    companion object {
        /** Minimalny skok ciśnienia uznawany za otwarcie drzwi/okna. */
        const val DOOR_DELTA_HPA = 0.15
        /** Odchyłka uznawana za powrót do spoczynku. */
        const val RETURN_DELTA_HPA = 0.05
        /** Minimalny dryf tła, przy którym przyjmowany jest nowy baseline. */
        const val REBASE_DELTA_HPA = 0.3
        /** Minimalny czas od uzbrojenia, po którym dryf tła może zostać przyjęty jako nowy baseline. */
        const val REBASE_AFTER_MS = 5L * 60_000
        /** Czas kalibracji baselinu po starcie. */
        const val CALIBRATION_MS = 30_000L
        /** Jak często publikuje stan w czasie czuwania (ms). */
        const val PUBLISH_INTERVAL_MS = 5_000L
    }
}
