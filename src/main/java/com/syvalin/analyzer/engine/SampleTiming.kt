/*
 * Tracks strictly increasing nanosecond timestamps from one source to derive sample rate, interval
 * jitter and a count of gaps. add updates running sums of intervals, and hz and jitterFraction
 * compute their values from those sums on demand.
 */
package com.syvalin.analyzer.engine

import kotlin.math.sqrt

/**
 * Pomiar powtarzalności próbkowania jednego źródła czasowego.
 *
 * Elementy: tempo ([hz]), stabilność tempa ([jitterFraction]) oraz luki ([gaps]).
 */
class SampleTiming {
    private var first = 0L
    private var last = 0L
    var count = 0
        private set
    var gaps = 0
        private set
    private var sum = 0.0
    private var sumSquares = 0.0

    fun add(time: Long): Boolean {
        // A rejected timestamp leaves all state unchanged.
        if (time <= 0 || (count > 0 && time <= last)) return false
        if (count == 0) {
            first = time
        } else {
            val delta = (time - last).toDouble()
            // The gap test uses the mean of earlier intervals: with a 10 ms mean, a 26 ms interval
            // counts as a gap.
            val mean = if (count > 1) sum / (count - 1) else delta
            if (delta > mean * 2.5) gaps += 1  // dropped/delayed sample
            sum += delta
            sumSquares += delta * delta
        }
        last = time
        count++
        return true
    }

    val hz: Double?
        get() = if (count > 1 && last > first) {
            (count - 1) * 1_000_000_000.0 / (last - first)
        } else null

    /** Interwał jitter (std/mean) z próbek; null przed 3 próbkami. */
    val jitterFraction: Double?
        get() {
            if (count < 3 || sum <= 0.0) return null
            val mean = sum / (count - 1)
            // Computes the variance as E[x²] − mean² and clamps it at zero to absorb rounding
            // error.
            val variance = (sumSquares / (count - 1) - mean * mean).coerceAtLeast(0.0)
            return sqrt(variance) / mean
        }
}
