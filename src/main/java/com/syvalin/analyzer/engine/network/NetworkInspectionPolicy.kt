/*
 * Holds the fixed limits for a timed scan of a set of service types and the helpers that turn
 * timing and start counts into a countdown and a final stage. The other classes use it to cap and
 * sanitize what they store.
 */
package com.syvalin.analyzer.engine.network

import kotlin.math.ceil

internal object NetworkInspectionPolicy {
    const val DURATION_MS = 30_000L
    const val MAX_SERVICES = 128
    val serviceTypes = listOf(
        "_http._tcp.", "_https._tcp.", "_ipp._tcp.",
        "_googlecast._tcp.", "_airplay._tcp.", "_rtsp._tcp.",
    )

    /**
     * Negative elapsed time counts as zero, and the result is rounded up and kept within 0..30.
     * For example, 12,500 ms elapsed gives 17,500 / 1000 = 17.5, which becomes 18.
     */
    fun remainingSeconds(startMs: Long, nowMs: Long): Int = ceil(
        (DURATION_MS - (nowMs - startMs).coerceAtLeast(0)) / 1_000.0
    ).toInt().coerceIn(0, 30)

    /**
     * Order matters: START_FAILED needs every expected type to have failed. For example, 5 started
     * and 1 failed gives PARTIAL even when services were found.
     */
    fun completion(started: Int, failed: Int, services: Int, expected: Int = serviceTypes.size) = when {
        started == 0 && failed == expected -> NetworkInspectionStage.START_FAILED
        started == 0 -> NetworkInspectionStage.TIMED_OUT
        failed > 0 || started < expected -> NetworkInspectionStage.PARTIAL
        services == 0 -> NetworkInspectionStage.NO_RESPONSES
        else -> NetworkInspectionStage.COMPLETE
    }

    /**
     * Removes control and format characters first, then cuts the result to max characters.
     */
    fun safeText(value: String, max: Int = 120): String =
        value.filter { !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt() }.take(max)
}
