/*
 * Reads a PowerSpectrum at fixed frequencies and returns, for each, its power in a window around
 * the frequency, the loudest bin, and the contrast against a noise ring 150–300 Hz away, dropping
 * any frequency whose ring would reach Nyquist.
 */
package com.syvalin.analyzer.engine

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Pomiar tonów przy stałych częstotliwościach: moc w oknie wokół każdej z nich
 * oraz kontrast względem tła odległego o 150–300 Hz.
 */
object AudioToneProbe {

    val frequencies = listOf(133, 266, 399, 500, 1000, 2000, 4000, 8000)

    data class Band(val hz: Int, val peakHz: Double, val dbfs: Double, val contrastDb: Double)

    fun measure(psd: PowerSpectrum): List<Band> {
        // With fewer than two segments, no bands are reported.
        if (psd.segments < 2) return emptyList()
        return frequencies.mapNotNull { frequency ->
            if (frequency + 300 >= psd.sampleRateHz / 2.0) return@mapNotNull null
            // Below 300 Hz the window narrows, e.g. 133 Hz gets ±33.25 Hz.
            val halfWindow = min(75.0, frequency / 4.0)
            val peakIndices = psd.density.indices.filter { index ->
                abs(index * psd.binHz - frequency) <= halfWindow
            }
            val noiseIndices = psd.density.indices.filter { index ->
                val distance = abs(index * psd.binHz - frequency)
                distance in 150.0..300.0
            }
            if (peakIndices.isEmpty() || noiseIndices.isEmpty()) return@mapNotNull null
            val peakPower = peakIndices.sumOf { psd.density[it] } * psd.binHz
            // Mean noise density scaled to the peak window's bin count, so the contrast compares
            // equal widths.
            val localNoise = noiseIndices.sumOf { psd.density[it] } / noiseIndices.size *
                peakIndices.size * psd.binHz
            val peakHz = peakIndices.maxBy { psd.density[it] } * psd.binHz
            // The 1e-18 floors keep log10 finite for silent or empty power.
            Band(
                frequency,
                peakHz,
                10.0 * log10(max(peakPower, 1e-18)),
                10.0 * log10(max(peakPower, 1e-18) / max(localNoise, 1e-18))
            )
        }
    }
}
