/*
 * Flags a sample as above when it exceeds median plus k times MAD of the earlier samples in a
 * sliding window. It confirms after confirmSamples consecutive above samples. Each update measures
 * against the window before appending, so a sample never raises its own threshold.
 */
package com.syvalin.analyzer.engine

/**
 * Adaptacyjny próg oparty o medianę i medianowe odchylenie bezwzględne (MAD).
 * Alarm wymaga [confirmSamples] kolejnych przekroczeń progu.
 */
class AdaptiveThreshold(
    private val windowSize: Int = 64,
    val k: Double = 4.0,
    private val confirmSamples: Int = 3,
    private val warmupSamples: Int = 16,
) {
    init {
        require(windowSize >= 4) { "windowSize musi być >= 4, dostało $windowSize" }
        require(k.isFinite() && k >= 0.0) { "k musi być >= 0, dostało $k" }
        require(confirmSamples >= 1) { "confirmSamples musi być >= 1, dostało $confirmSamples" }
        require(warmupSamples in 1..windowSize) { "warmupSamples musi być w 1..windowSize" }
    }

    data class Decision(
        val threshold: Double,
        val baseline: Double,
        val mad: Double,
        val above: Boolean,
        val confirmed: Boolean,
        val streak: Int,
        val ready: Boolean,
    )

    /**
     * Holds at most windowSize values, oldest first.
     */
    private val buffer = ArrayDeque<Double>()
    private var streak = 0

    /** Czy okno zebrało już rozgrzewkę i detektor może alarmować. */
    val isReady: Boolean get() = buffer.size >= warmupSamples

    fun update(sample: Double): Decision {
        require(sample.isFinite()) { "próbka adaptacyjna musi być skończona" }
        // Readiness is read before appending: with warmup 16, the 17th update is the first that
        // can be above.
        val ready = isReady
        val snapshot = buffer.toDoubleArray()
        // On the first call the baseline is the sample itself and mad is 0.
        val baseline = if (snapshot.isEmpty()) sample else Dsp.median(snapshot)
        val mad = if (snapshot.isEmpty()) 0.0 else Dsp.mad(snapshot)
        val threshold = baseline + k * mad

        val above = ready && sample > threshold
        // Any non-above sample, including during warm-up, zeroes the streak. With confirmSamples
        // 3, streaks 1, 2, 3 confirm on the third.
        streak = if (above) streak + 1 else 0
        val confirmed = streak >= confirmSamples

        buffer.addLast(sample)
        while (buffer.size > windowSize) buffer.removeFirst()
        return Decision(threshold, baseline, mad, above, confirmed, streak, ready)
    }

    /**
     * Clearing the buffer also restarts the warm-up.
     */
    fun reset() { buffer.clear(); streak = 0 }
}
