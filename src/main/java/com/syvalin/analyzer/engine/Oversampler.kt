package com.syvalin.analyzer.engine

/**
 * Uśrednia (medianą) serie gęsto próbkowanych pomiarów i wydaje jedną próbkę na
 * zakończone okno czasowe.
 */
class Oversampler(private val windowMs: Long = DEFAULT_WINDOW_MS) {
    init { require(windowMs > 0) }

    private val buf = ArrayList<Double>(64)
    private var windowStart: Long? = null

    var lastCount: Int = 0
        private set

    val lastGainBits: Double get() = Dsp.oversamplingBits(lastCount)

    /**
     * Returns the median once a window spans at least windowMs, else null; non-finite values are
     * dropped without touching the window.
     */
    fun push(value: Double, now: Long = System.nanoTime() / 1_000_000L): Double? {
        if (value.isInfinite() || value.isNaN()) return null
        val start = windowStart
        if (start == null) {
            buf.clear(); windowStart = now
        } else if (now < start) {
            // Czas cofnął się: zacznij okno od nowa.
            buf.clear(); windowStart = now
        } else if (now - start > windowMs * 5) {
            // Przerwa: wznów okno od bieżącego czasu.
            buf.clear(); windowStart = now
        }
        buf.add(value)
        // At most 4096 samples are kept; the oldest is dropped first.
        if (buf.size > 4096) buf.removeAt(0)
        // Non-null here, because every branch above either set windowStart or found it set.
        val elapsed = now - windowStart!!
        if (elapsed < windowMs) return null
        val median = Dsp.median(buf.toDoubleArray())
        lastCount = buf.size
        buf.clear()
        // The next window starts at this sample's time, not at start + windowMs.
        windowStart = now
        return median
    }

    fun reset() { buf.clear(); windowStart = null; lastCount = 0 }

    companion object {
        const val DEFAULT_WINDOW_MS = 200L
    }

}
