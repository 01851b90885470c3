package com.syvalin.analyzer.engine

import kotlin.math.log10

/** Wynik estymacji widmowej gęstości mocy. */
data class PowerSpectrum(
    val density: DoubleArray,
    val sampleRateHz: Double,
    val segmentSize: Int,
    val segments: Int,
) {
    /**
     * For example, 48000 Hz / 4096 ≈ 11.72 Hz per bin.
     */
    val binHz: Double get() = sampleRateHz / segmentSize

    /** Moc całkowana (sumą prostokątów) w paśmie [lowHz, highHz]. */
    fun bandPower(lowHz: Double, highHz: Double): Double =
        density.indices
            .filter { it.toDouble() * binHz in lowHz..highHz }
            .sumOf { density[it] } * binHz

    /**
     * Lokalne maksima widma w paśmie [lowHz, highHz], które przechodzą test CFAR
     * z mnożnikiem [alpha]; posortowane malejąco według mocy, najwyżej 12.
     */
    fun peaks(lowHz: Double, highHz: Double, alpha: Double = 8.0): List<SpectralPeak> {
        if (segments == 0) return emptyList()

        // Lokalne maksima przechodzące test CFAR
        val candidates = (1 until density.lastIndex).filter { i ->
            val f = i * binHz
            f in lowHz..highHz &&
                density[i] > density[i - 1] && density[i] >= density[i + 1] &&
                density[i] > 1e-18 && Dsp.cfarDetect(density, i, 3, 16, alpha)
        }

        return candidates.map { index ->
            val floor = Dsp.cfarThreshold(density, index, 3, 16, 1.0).coerceAtLeast(1e-18)
            SpectralPeak(
                index * binHz,
                (index - 1..index + 1).sumOf { density[it] } * binHz,
                10 * log10(density[index] / floor),
            )
        }.sortedByDescending { it.power }.take(12)
    }

}
