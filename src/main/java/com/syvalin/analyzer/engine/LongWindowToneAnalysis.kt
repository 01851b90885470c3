/*
 * Buffers contiguous 16-bit audio into fixed 1.6 s windows and runs a Welch spectrum on each full
 * window to find peaks between 17 kHz and at most 24 kHz that clear a per-kHz noise floor. A tone
 * counts as confirmed only when a peak in one window lies within two bins of a peak from the
 * window before. Callers must feed chunks in time order: a gap or overlap over 100 ms, an invalid
 * chunk or a rate under 36 kHz clears all progress.
 */
package com.syvalin.analyzer.engine

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class LongWindowToneAnalysis {
    data class Observation(
        val peak: SpectralPeak,
        val startNanos: Long,
        val endNanos: Long,
        val binHz: Double
    )

    /**
     * Holds sampleRate * 8 / 5 samples once sized, so 48 kHz gives 76,800 samples, which is 1.6 s.
     */
    private var buffer = ShortArray(0)
    private var count = 0
    private var rate = 0
    private var profile: List<Double>? = null
    private var lastEnd: Long? = null
    private var previous: List<SpectralPeak> = emptyList()
    private var previousStart = 0L
    private var confirmed: Observation? = null

    fun reset() {
        buffer.fill(0)
        count = 0
        lastEnd = null
        previous = emptyList()
        confirmed = null
    }

    fun add(
        samples: ShortArray,
        sampleRate: Int,
        endNanos: Long,
        valid: Boolean,
        noiseDensityByKhz: List<Double>?
    ): Observation? {
        require(sampleRate > 0)
        // For example, 4,800 samples at 48 kHz gives 100,000,000 ns.
        val duration = samples.size * 1_000_000_000L / sampleRate
        val start = endNanos - duration
        val ended = lastEnd
        if (!valid || ended != null && (endNanos <= ended || abs(start - ended) > 100_000_000L)
            || sampleRate < 36_000
        ) {
            reset()
            return null
        }
        // A new rate or a profile that is not equal reallocates the buffer. reset() alone keeps
        // rate and profile, so this check still sees the old ones.
        if (rate != sampleRate || profile != noiseDensityByKhz) {
            reset()
            rate = sampleRate
            buffer = ShortArray(sampleRate * 8 / 5)
            profile = noiseDensityByKhz?.toList()
        }
        lastEnd = endNanos
        var offset = 0
        while (offset < samples.size) {
            val take = min(samples.size - offset, buffer.size - count)
            samples.copyInto(buffer, count, offset, offset + take)
            count += take
            offset += take
            if (count == buffer.size) {
                // Samples of this chunk not yet consumed are after the window's end, so the window
                // end is pulled back by their duration.
                val trailing = (samples.size - offset) * 1_000_000_000L / sampleRate
                val end = endNanos - trailing
                val windowStart = end - buffer.size * 1_000_000_000L / sampleRate
                // Largest power-of-two segment (at least 256) whose double still exceeds 0.2 s of audio
                var segment = 256
                // At 48 kHz the loop stops at 8,192, because 16,384 exceeds 9,600 samples.
                while (segment * 2 <= sampleRate * 0.2) {
                    segment *= 2
                }
                val scaled = DoubleArray(buffer.size) { index -> buffer[index] / 32768.0 }
                val spectrum = SpectralAnalysis.welch(scaled, sampleRate.toDouble(), segment)
                // The upper limit keeps two bins below Nyquist.
                val current = spectrum.peaks(
                    17_000.0,
                    min(24_000.0, sampleRate / 2.0 - 2.0 * spectrum.binHz),
                    8.0
                ).filter { peak ->
                    val localDensity = profile?.getOrNull((peak.hz / 1_000.0).toInt())
                        ?.takeIf { it.isFinite() && it >= 0.0 }
                        ?: 0.0
                    // A peak at 19.5 kHz reads profile index 19. A missing, negative or non-finite
                    // density becomes 0, which leaves only the 1e-9 floor.
                    peak.power > max(1e-9, 4.0 * (localDensity * spectrum.binHz * 3.0))
                }
                // Each full window overwrites the result, possibly with null. The observation
                // spans both windows, from the earlier start to this end.
                confirmed = current.firstOrNull { peak ->
                    previous.any { older -> abs(older.hz - peak.hz) <= 2.0 * spectrum.binHz }
                }?.let { Observation(it, previousStart, end, spectrum.binHz) }
                previous = current
                previousStart = windowStart
                buffer.fill(0)
                count = 0
            }
        }
        // A confirmation keeps being returned until 1.6 s after its window end.
        return confirmed?.takeIf { endNanos - it.endNanos < 1_600_000_000L }
    }
}
