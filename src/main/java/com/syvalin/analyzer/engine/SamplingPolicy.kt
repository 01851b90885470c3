package com.syvalin.analyzer.engine

import android.hardware.SensorManager

/**
 * Rejestracja czujnika z żądanym okresem próbkowania. Gdy próba się nie uda,
 * następuje jedna próba z okresem zastępczym (w mikrosekundach).
 */
object SamplingPolicy {
    const val FALLBACK_PERIOD_US = 10_000

    fun register(requestedPeriodUs: Int, attempt: (periodUs: Int) -> Boolean): Boolean {
        try {
            // A SecurityException on the first try still falls through to the fallback attempt.
            if (attempt(requestedPeriodUs)) return true
        } catch (e: SecurityException) {
        }
        // SENSOR_DELAY constants map to their period in microseconds; any other period becomes at
        // least 10 ms.
        val fallback = when (requestedPeriodUs) {
            SensorManager.SENSOR_DELAY_FASTEST -> FALLBACK_PERIOD_US
            SensorManager.SENSOR_DELAY_GAME -> 20_000
            SensorManager.SENSOR_DELAY_UI -> 66_667
            SensorManager.SENSOR_DELAY_NORMAL -> 200_000
            else -> maxOf(requestedPeriodUs, FALLBACK_PERIOD_US)
        }
        return try {
            attempt(fallback)
        } catch (e: SecurityException) {
            false
        }
    }
}
