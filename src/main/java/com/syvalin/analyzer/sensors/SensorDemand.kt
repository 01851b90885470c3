/*
 * Tracks the sampling period each consumer asks for, keyed by object identity, and reports the
 * fastest period, meaning the smallest number of microseconds.
 */
package com.syvalin.analyzer.sensors

import android.hardware.SensorManager

import java.util.IdentityHashMap

class SensorDemand<K : Any> {
    /**
     * Identity keys mean that two equal but distinct consumers are counted separately.
     */
    private val periods = IdentityHashMap<K, Int>()
    val size: Int get() = periods.size
    /**
     * This is null when there are no consumers. For example, GAME (20000) plus UI (66667) gives
     * 20000.
     */
    val fastestPeriodUs: Int? get() = periods.values.minOrNull()

    fun put(consumer: K, period: Int): Int? = periods.put(consumer, normalize(period))

    fun remove(consumer: K): Int? = periods.remove(consumer)

    companion object {
        // Maps the SensorManager delay constants to microseconds; other values already are microseconds.
        fun normalize(period: Int): Int = when (period) {
            SensorManager.SENSOR_DELAY_FASTEST -> 0
            SensorManager.SENSOR_DELAY_GAME -> 20000
            SensorManager.SENSOR_DELAY_UI -> 66667
            SensorManager.SENSOR_DELAY_NORMAL -> 200000
            else -> {
                // The delay constants are small integers, so a raw microsecond value equal to one
                // of them is read as that constant rather than as microseconds.
                require(period >= 0) { "Negative sensor period" }
                period
            }
        }
    }
}
