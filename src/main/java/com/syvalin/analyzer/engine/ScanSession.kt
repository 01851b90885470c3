/*
 * Computes the remaining time, progress fraction and countdown label of a fixed-length scan
 * session from start and current times in milliseconds.
 */
package com.syvalin.analyzer.engine

/**
 * 10-minutowa sesja skanowania: pozostały czas, postęp i etykieta odliczania.
 */
object ScanSession {
    const val DURATION_MS = 600_000L

    /**
     * Clamped to 0..duration, so a clock running backwards yields the full duration and an overrun
     * yields 0.
     */
    fun remainingMs(start: Long, now: Long, duration: Long = DURATION_MS): Long =
        (duration - (now - start).coerceAtLeast(0L)).coerceIn(0L, duration)

    fun progress(start: Long, now: Long, duration: Long = DURATION_MS): Float =
        1f - remainingMs(start, now, duration).toFloat() / duration

    fun remainingLabel(ms: Long): String {
        // Rounds up, so 1 ms left shows as one full second.
        val seconds = ((ms + 999) / 1000).coerceAtLeast(0)
        return formatScanTime(seconds * 1000)
    }

    /** Etykieta długości sesji. */
    val DURATION_LABEL: String get() = "10 min"
}
