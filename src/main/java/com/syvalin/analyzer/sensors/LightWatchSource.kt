/*
 * Watches the ambient light sensor and turns its readings into status reports for a collector. It
 * flags a CRITICAL reading only when a confirmed dark period is followed by confirmed brightness.
 * start resets the state and registers a listener whose oversampled values feed onLux. Every
 * report goes through publish, which stamps the time used to throttle routine messages. The streak
 * counters and the wasDark/alerted flags persist across sensor events.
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

/**
 * Tryb „stróż światła": czuwa w ciemności jako czujnik ruchu.
 * Publikuje tylko fakt i poziom lx — nie tworzy obrazu.
 * Ciemno → „czuwam; wykryję nagłe światło". CRITICAL tylko po
 * ciemność → nagłe rozjaśnienie (nie gołe rozjaśnienie).
 */
class LightWatchSource(context: Context) : SensorSource {
    override val id = "lightwatch_native"
    private val sensorManager = context.applicationContext
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when the device has no light sensor; both available and start check this.
     */
    private var sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    private var listener: SensorEventListener? = null
    private val over = Oversampler()

    /**
     * Count consecutive readings below DARK_LX or above BRIGHT_LX, and each streak resets the
     * other.
     */
    private var darkStreak = 0
    private var brightStreak = 0
    /**
     * wasDark marks a confirmed dark period, and alerted stops that period from raising a second
     * CRITICAL.
     */
    private var wasDark = false
    private var alerted = false
    private var lastPublishMs = 0L  // limit spamu „czuwam"
    private var lastLevel = 0f

    companion object {
        /**
         * Readings from 5 to 15 lx count as intermediate and leave both streaks untouched.
         */
        const val DARK_LX = 5f
        const val BRIGHT_LX = 15f
        const val STREAK_REQUIRED = 2
        const val PUBLISH_EVERY_MS = 2000L
    }

    override fun available(): Boolean = sensor != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        if (sensor == null) {
            collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Ciemnia", null, "lx", ReadingStatus.UNAVAILABLE, "sensor niedostępny"))
            return
        }
        // State is reset here, so a restart begins without a confirmed dark period.
        darkStreak = 0; brightStreak = 0; wasDark = false; alerted = false
        lastPublishMs = 0L; lastLevel = 0f

        listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Readings for which the oversampler returns null never reach onLux.
                val lux = over.push(event.values[0].toDouble()) ?: return
                onLux(lux.toFloat(), collector)
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        over.reset()
        SensorRegistration.register(sensorManager, listener!!, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        publish(collector, ReadingStatus.MEASURING, "czuwam — ustaw telefon w ciemnym pomieszczeniu (ekranem do góry)")
    }

    private fun onLux(lux: Float, collector: Collector) {
        val now = System.currentTimeMillis()
        lastLevel = lux
        val isDark = lux < DARK_LX
        val isBright = lux > BRIGHT_LX

        if (isDark) {
            darkStreak++; brightStreak = 0; alerted = false
            // Only the transition into darkness is reported, and later dark readings publish
            // nothing.
            if (darkStreak >= STREAK_REQUIRED && !wasDark) {
                wasDark = true
                publish(collector, ReadingStatus.OK,
                    "ciemno: ${lux.toInt()} lx — czuwam na nagłe światło")
                return
            }
        } else if (isBright) {
            brightStreak++; darkStreak = 0
            if (brightStreak >= STREAK_REQUIRED) {
                // For example, 3 lx then 3 lx confirms darkness, and 20 lx then 20 lx raises
                // CRITICAL with score 20; later bright readings give only throttled messages.
                if (wasDark && !alerted) {
                    alerted = true; wasDark = false
                    publish(collector, ReadingStatus.CRITICAL,
                        "nagłe rozjaśnienie z ciemności: ${lux.toInt()} lx — ktoś wszedł lub zapalono światło",
                        score = lux.toDouble())
                    return
                }
                if (wasDark) {
                    wasDark = false
                    publish(collector, ReadingStatus.OK,
                        "rozjaśnienie (${lux.toInt()} lx) — nie nagłe")
                    return
                }
                // Allows one message per PUBLISH_EVERY_MS, counted from the last report of any
                // kind.
                if (now - lastPublishMs >= PUBLISH_EVERY_MS) {
                    publish(collector, ReadingStatus.OK, "jasno: ${lux.toInt()} lx — czuwam")
                    return
                }
            }
        } else {
            // stan pośredni — nie resetuj serii, ale nie alarmuj
            if (now - lastPublishMs >= PUBLISH_EVERY_MS) {
                publish(collector, ReadingStatus.OK, "poziom pośredni: ${lux.toInt()} lx")
                return
            }
        }
    }

    private fun publish(collector: Collector, status: ReadingStatus, detail: String, score: Double? = null) {
        // Every report refreshes this timestamp, so a CRITICAL also delays the next routine
        // message.
        lastPublishMs = System.currentTimeMillis()
        collector.update(SensorReading(id, SensorCategory.ENVIRONMENT, "Ciemnia",
            score ?: lastLevel.toDouble(), "lx", status, detail))
    }

    override fun stop() {
        listener?.let { SensorRegistration.unregister(sensorManager, it) }
        listener = null
        wasDark = false; alerted = false
    }
}
