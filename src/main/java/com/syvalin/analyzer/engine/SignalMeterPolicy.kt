/*
 * Stateless helpers for signal meters: map a value onto a clamped 0–1 fraction of a range,
 * classify recent RSSI movement, and decide whether a radio observation is still fresh.
 */
package com.syvalin.analyzer.engine

object SignalMeterPolicy {

    enum class Trend { RISING, FALLING, STEADY, INSUFFICIENT }

    fun fraction(value: Double?, minimum: Double, maximum: Double): Float? {
        if (value == null || value.isInfinite() || value.isNaN() ||
            minimum.isInfinite() || minimum.isNaN() ||
            maximum.isInfinite() || maximum.isNaN() || maximum <= minimum
        ) return null
        return ((value - minimum) / (maximum - minimum)).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Median-of-three RSSI movement over the last six samples; a change of at
     * least 3 dB between the older and newer medians counts as a trend.
     */
    fun radioTrend(history: List<Int>): Trend {
        if (history.size < 6) return Trend.INSUFFICIENT
        val recent = history.takeLast(6)
        if (recent.any { it !in -127..20 }) return Trend.INSUFFICIENT
        // Middle element of each sorted triple; e.g. older [-80,-70,-75] gives -75 and newer
        // [-71,-72,-70] gives -71, so delta 4 means RISING.
        val older = recent.take(3).sorted()[1]
        val newer = recent.takeLast(3).sorted()[1]
        val delta = newer - older
        return when {
            delta >= 3 -> Trend.RISING
            delta <= -3 -> Trend.FALLING
            else -> Trend.STEADY
        }
    }

    fun freshRadio(
        observation: DeviceObservation,
        nowNanos: Long,
        active: Boolean
    ): Boolean {
        // Inactive, unset (non-positive) or future-dated observations are never fresh.
        if (!active || observation.observedAtNanos <= 0L || nowNanos < observation.observedAtNanos) return false
        val window = if (observation.transport == RadioTransport.WIFI) 45_000L else 15_000L
        // Age is truncated to whole milliseconds before comparing against the 45 s Wi-Fi or 15 s
        // other window.
        return (nowNanos - observation.observedAtNanos) / 1_000_000L <= window
    }
}
