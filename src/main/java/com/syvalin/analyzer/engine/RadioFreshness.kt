/*
 * Judges radio reading timestamps, in microseconds, against session start and the current clock.
 */
package com.syvalin.analyzer.engine

object RadioFreshness {
    const val MAX_AGE_US = 45_000_000L
    /**
     * Zero, pre-session or future timestamps fail, and with the default limit a reading 50 s old
     * is stale.
     */
    fun isFresh(timestampUs: Long, nowElapsedUs: Long, sessionStartUs: Long, maxAgeUs: Long = MAX_AGE_US): Boolean =
        timestampUs > 0L && timestampUs >= sessionStartUs && timestampUs <= nowElapsedUs &&
            nowElapsedUs - timestampUs <= maxAgeUs
    fun isNew(timestampUs: Long, previousTimestampUs: Long): Boolean =
        timestampUs > previousTimestampUs
}
