package com.syvalin.analyzer.engine

/**
 * Spectral estimation: Welch's method with a Hann window, per-segment mean
 * removal and 50 % overlap by default. The PSD is normalized by the window
 * power and the sample rate and returned one-sided.
 */
object SpectralAnalysis {

    data class Timing(val sampleRateHz: Double, val usable: Boolean, val gaps: Int)

    /**
     * Welch PSD of a mean-removed, windowed sequence.
     * @param samples evenly spaced values
     * @param sampleRateHz effective rate; must be finite and positive
     */
    fun welch(
        samples: DoubleArray,
        sampleRateHz: Double,
        segmentSize: Int,
        overlap: Double = 0.5
    ): PowerSpectrum {
        require(sampleRateHz.isFinite() && sampleRateHz > 0)
        /**
         * Segment size must be a power of two, at least 4.
         */
        require(segmentSize >= 4 && (segmentSize and (segmentSize - 1)) == 0)
        require(overlap.isFinite() && overlap >= 0 && overlap < 1)
        require(samples.all { it.isFinite() })
        val bins = segmentSize / 2 + 1
        val accumulated = DoubleArray(bins)
        val window = Dsp.hann(segmentSize)
        val windowPower = window.sumOf { it * it } * sampleRateHz
        /**
         * Example: segment 256 at overlap 0.5 gives step 128; truncation never yields a step below
         * 1.
         */
        val step = (segmentSize * (1.0 - overlap)).toInt().coerceAtLeast(1)

        var segments = 0
        var start = 0
        while (start + segmentSize <= samples.size) {
            // Removing each segment's own mean keeps a DC offset from leaking through the window
            // into low bins.
            val mean = (0 until segmentSize).sumOf { samples[start + it] } / segmentSize
            val segment = DoubleArray(segmentSize) { samples[start + it] - mean }
            val windowed = segment.mapIndexed { idx, v -> v * window[idx] }.toDoubleArray()
            val mag = Dsp.fftMagnitude(windowed, true)
            for (k in 0 until bins) {
                val psd = mag[k] * mag[k] / windowPower
                // One-sided scaling: double all bins except DC and Nyquist.
                accumulated[k] += psd * if (k == 0 || k == bins - 1) 1.0 else 2.0
            }
            segments++
            start += step
        }
        /**
         * With fewer samples than one segment, the density stays all zeros and segments is 0.
         */
        if (segments > 0) {
            for (k in 0 until bins) accumulated[k] /= segments
        }
        return PowerSpectrum(accumulated, sampleRateHz, segmentSize, segments)
    }

    /**
     * Signed-axis PSD: the sum of the three per-axis PSDs, so a signed tone on
     * any axis keeps its power instead of cancelling.
     */
    fun signedAxes(
        x: DoubleArray,
        y: DoubleArray,
        z: DoubleArray,
        sampleRateHz: Double,
        segmentSize: Int
    ): PowerSpectrum {
        require(x.size == y.size && y.size == z.size)
        val px = welch(x, sampleRateHz, segmentSize)
        val py = welch(y, sampleRateHz, segmentSize)
        val pz = welch(z, sampleRateHz, segmentSize)
        val total = DoubleArray(px.density.size) { i ->
            px.density[i] + py.density[i] + pz.density[i]
        }
        // Rate and bin layout are taken from px; all three axes share them, so they match the
        // summed density.
        return px.copy(density = total)
    }

    /**
     * Effective sample rate from timestamps, plus a usability verdict.
     *
     * Non-positive periods make the timing unusable. Periods far from the median
     * are counted as gaps; timing is usable only without gaps and with low jitter.
     */
    fun timing(timestampsNanos: LongArray): Timing {
        if (timestampsNanos.size < 3) return Timing(0.0, false, 0)
        val periods = DoubleArray(timestampsNanos.size - 1) {
            (timestampsNanos[it + 1] - timestampsNanos[it]).toDouble()
        }
        // Duplicate or backward timestamps make the timing unusable; their count is reported as
        // gaps.
        if (periods.any { it <= 0.0 }) {
            return Timing(0.0, false, periods.count { it <= 0.0 })
        }
        val median = Dsp.median(periods)
        // Example: a 10 ms median flags periods above 15 ms or below 5 ms as gaps.
        val gaps = periods.count { it > 1.5 * median || it < 0.5 * median }
        val jitter = Dsp.mad(periods) / median
        val usable = gaps == 0 && jitter < 0.10
        // Example: a median period of 10,000,000 ns gives 100 Hz.
        return Timing(1e9 / median, usable, gaps)
    }
}
