/*
 * Turns a window of 16-bit PCM into level, clipping fraction and tone peaks in the 17–24 kHz band.
 * It keeps per-frequency tracks across calls, so a peak counts as sustained once it has persisted
 * 600 ms. The tracks, the last end time and the long-window analyser are shared state between
 * calls. A flagged gap, near-silence, clipping or a discontinuity resets all of that state.
 * Callers must pass windows with increasing endNanos that abut within 100 ms.
 */
package com.syvalin.analyzer.engine

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Akustyka okna: poziom, klipping oraz trwałość szczytów widma w paśmie 17–24 kHz.
 */
class AcousticAnalysis {

    data class Result(
        val dbfs: Double,
        val clippingFraction: Double,
        val valid: Boolean,
        val peaks: List<SpectralPeak>,
        val sustained: List<SpectralPeak>,
        val segments: Int,
        val probeBands: List<AudioToneProbe.Band> = emptyList(),
        val dominantPeak: SpectralPeak? = null,
        val longObservation: LongWindowToneAnalysis.Observation? = null,
    )

    /**
     * A tone frequency and the start time of the first window in which it, or a peak within two
     * bins of it, appeared.
     */
    private data class Track(val hz: Double, val sinceNanos: Long)

    private var tracks: List<Track> = emptyList()
    private var lastEnd: Long? = null
    private val longWindow = LongWindowToneAnalysis()

    fun reset() {
        tracks = emptyList()
        lastEnd = null
        longWindow.reset()
    }

    fun analyze(
        samples: ShortArray,
        sampleRateHz: Int,
        endNanos: Long,
        alpha: Double = 8.0,
        gap: Boolean = false,
        noiseDensityByKhz: List<Double>? = null,
        probe: Boolean = false,
    ): Result {
        require(sampleRateHz > 0)
        // Dividing by 32768 normalises the samples into [-1, 1).
        val samplesF = DoubleArray(samples.size) { samples[it] / 32768.0 }
        // The 1e-9 floor keeps log10 finite, so an all-zero window gives -180 dBFS and is rejected
        // below.
        val rms = Dsp.rms(samplesF).coerceAtLeast(1e-9)
        val dbfs = 20 * log10(rms)
        val clipping = if (samples.isEmpty()) {
            0.0
        } else {
            samples.count { abs(it.toInt()) >= 32760 }.toDouble() / samples.size
        }

        // The start time comes from the sample count: 4800 samples at 48 kHz place startNs 100 ms
        // before endNanos.
        val startNs = endNanos - samples.size * 1_000_000_000L / sampleRateHz
        // Later windows must end after lastEnd and start within 100 ms of it.
        val continuous = !gap && (lastEnd == null || endNanos > lastEnd!! && abs(startNs - lastEnd!!) <= 100_000_000L)
        if (samples.isEmpty() || dbfs <= -100.0 || clipping >= 0.01 || !continuous) {
            // lastEnd is set after reset so the next window can chain onto this rejected one.
            reset(); lastEnd = endNanos
            return Result(dbfs, clipping, false, emptyList(), emptyList(), 0)
        }

        // Segment Welcha: największa potęga dwójki (min. 256), której podwojenie przekracza 50 ms próbek.
        val segmentSize = generateSequence(256) { it * 2 }
            .first { it * 2 > sampleRateHz * 0.05 }
        // At 48 kHz, 50 ms is 2400 samples, so segmentSize is 2048 because 4096 exceeds 2400.
        val spectrum = SpectralAnalysis.welch(samplesF, sampleRateHz.toDouble(), segmentSize)
        val nyquist = sampleRateHz / 2.0
        val toneCandidates = spectrum.peaks(
            lowHz = 17_000.0,
            highHz = min(24_000.0, nyquist - spectrum.binHz * 2),
            alpha = alpha.coerceAtLeast(4.0),
        ).filter { peak ->
            val adaptive = noiseDensityByKhz?.getOrNull((peak.hz / 1_000.0).toInt())
                ?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
            // The noise list is indexed by whole kHz, so 18.4 kHz uses entry 18. Missing, negative
            // or non-finite entries count as zero, leaving only the 1e-9 floor.
            peak.power > max(1e-9, adaptive * spectrum.binHz * 3 * 4)
        }
        // Each candidate inherits sinceNanos from the nearest track within two bins, or else
        // starts at this window; tracks left unmatched disappear.
        val refined = toneCandidates.map { peak ->
            val old = tracks.minByOrNull { abs(it.hz - peak.hz) }
                ?.takeIf { abs(it.hz - peak.hz) <= spectrum.binHz * 2 }
            Track(peak.hz, old?.sinceNanos ?: startNs)
        }
        tracks = refined
        lastEnd = endNanos
        // Index i works only because refined is built in the same order as toneCandidates.
        val sustained = toneCandidates.filterIndexed { i, _ ->
            endNanos - refined[i].sinceNanos >= 600_000_000L
        }
        // A result is valid only with at least two Welch segments. The dominant peak is then
        // searched from 80 Hz up.
        return Result(
            dbfs,
            clipping,
            spectrum.segments >= 2,
            toneCandidates,
            sustained,
            spectrum.segments,
            probeBands = if (probe) AudioToneProbe.measure(spectrum) else emptyList(),
            dominantPeak = if (spectrum.segments >= 2)
                spectrum.peaks(80.0, nyquist - spectrum.binHz * 2).firstOrNull { it.power > 1e-9 }
            else null,
            longObservation = longWindow.add(samples, sampleRateHz, endNanos, spectrum.segments >= 2, noiseDensityByKhz),
        )
    }
}
