package com.syvalin.analyzer.engine

/**
 * Detektor lokalnych maksimów strumienia z progiem wyróżnienia.
 * Próbka środkowa okna musi być ściśle większa od wszystkich pozostałych.
 */
class PeakDetector(private val span: Int = 2, private val minProminence: Double = 0.0) {
    init {
        require(span >= 1) { "span musi być >= 1, dostało $span" }
    }

    private val buffer = ArrayDeque<Double>()

    /** Podaj próbkę; zwraca szczyt gdy próbka kotwiczna jest lokalnym maksimum. */
    fun update(sample: Double): Peak? {
        // Non-finite samples throw rather than being skipped.
        require(!sample.isInfinite() && !sample.isNaN()) { "próbka szczytu musi być skończona" }
        buffer.addLast(sample)
        // The window holds 2·span+1 samples, with the anchor in the middle.
        while (buffer.size > span * 2 + 1) buffer.removeFirst()
        if (buffer.size < span * 2 + 1) return null
        val anchor = buffer[span]

        for (i in buffer.indices) {
            // Ties fail, so a plateau yields no peak.
            if (i != span && anchor <= buffer[i]) return null
        }

        val prominence = Dsp.peakProminence(buffer.toDoubleArray(), span)
        if (prominence < minProminence) return null
        // A peak is reported span samples late; with span 2, the earliest report comes on the
        // fifth sample.
        return Peak(value = anchor, prominence = prominence, samplesAgo = span)
    }

    fun reset() = buffer.clear()

    data class Peak(val value: Double, val prominence: Double, val samplesAgo: Int)

}
