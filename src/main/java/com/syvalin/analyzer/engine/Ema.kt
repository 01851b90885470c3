package com.syvalin.analyzer.engine

/**
 * Stanowa EMA — różni się od `Dsp.ema(previous, sample, alpha)` tym,
 * że TRZYMA alpha + value w sobie i ma `update(sample)` API.
 */
class Ema(private val alpha: Double, initial: Double = Double.NaN) {
    init {
        require(alpha > 0.0 && alpha <= 1.0) { "alpha musi być w (0, 1], dostało $alpha" }
    }
    /**
     * The default NaN keeps ready false until the first update, which returns that sample
     * unchanged.
     */
    var value: Double = initial
        private set

    /** True, gdy value jest skończona. */
    val ready: Boolean get() = value.isFinite()

    /** Wykonaj krok EMA. Zwraca nową wartość. */
    fun update(sample: Double): Double {
        // A non-finite sample throws from Dsp.ema and leaves value unchanged.
        value = Dsp.ema(value, sample, alpha)
        return value
    }

    /** Zeruj stan. */
    fun reset() { value = Double.NaN }

    companion object {
        /**
         * Wylicza alpha z okresu półtrwania w próbkach:
         * alpha = 1 - 0.5^(1 / halfLifeSamples).
         * Edge: halfLifeSamples <= 0 lub nieskończone → IAE.
         */
        fun forHalfLife(halfLifeSamples: Double): Double {
            require(halfLifeSamples.isFinite() && halfLifeSamples > 0) { "halfLifeSamples musi być > 0, dostało $halfLifeSamples" }
            // Half-life 1 gives 0.5 and half-life 2 gives about 0.293, so an old value's weight
            // halves every halfLifeSamples updates.
            return 1.0 - Math.pow(0.5, 1.0 / halfLifeSamples)
        }
    }
}
