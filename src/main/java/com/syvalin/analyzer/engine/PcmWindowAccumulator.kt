/*
 * Cuts a stream of PCM chunks into fixed-size windows. add copies samples into one reused buffer,
 * passes a copy of each full window to consume, and keeps any remainder for the next window.
 */
package com.syvalin.analyzer.engine

/**
 * Składa porcje PCM w stałe okna analizy (domyślnie 200 ms).
 */
class PcmWindowAccumulator(sampleRateHz: Int, durationMs: Int = 200) {
    /**
     * At 48000 Hz and 200 ms this gives 9600 samples, with the division truncating.
     */
    val sampleCount: Int = sampleRateHz * durationMs / 1000

    // Bufor okna jest alokowany raz i używany ponownie; odbiorca dostaje kopię.
    private val window = ShortArray(sampleCount)

    init {
        require(sampleRateHz > 0 && durationMs in 1..1000)
        require(sampleCount > 0)
    }

    private var count = 0

    var samplesAfterEmittedWindow: Int = 0
        private set

    fun reset() { count = 0 }

    fun add(input: ShortArray, length: Int, consume: (ShortArray) -> Unit) {
        require(length in 0..input.size)
        var offset = 0
        while (offset < length) {
            val copied = minOf(length - offset, window.size - count)
            input.copyInto(window, count, offset, offset + copied)
            count += copied
            offset += copied
            if (count == window.size) {
                // Records how many samples of this call remain unread when a window fills: a
                // 10000-sample chunk into an empty 9600 window leaves 400.
                samplesAfterEmittedWindow = length - offset
                consume(window.copyOf())
                count = 0
            }
        }
    }
}
