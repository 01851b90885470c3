package com.syvalin.analyzer.engine.calibration

/**
 * Calibration evidence recorded for a single channel. Unknown values remain null.
 */
data class ChannelCalibration(
    val channelId: String,
    val state: CalibrationState,
    val route: String? = null,
    val sampleRateHz: Double? = null,
    val measuredNoise: Double? = null,
    val measuredNoiseUnit: String? = null,
    val referenceValue: Double? = null,
    val usefulBandMinHz: Double? = null,
    val usefulBandMaxHz: Double? = null,
    val responseMetric: Double? = null,
    val responseUnit: String? = null,
    val falseAlarmRate: Double? = null,
    val sampleCount: Int = 0,
    val dropoutCount: Int = 0,
    val qualityNote: String? = null,
    val evidenceId: String? = null,
    val measuredAtEpochMs: Long? = null,
    val algorithmVersion: String? = null,
    /** Spectral noise baseline. Empty when unavailable. */
    val spectralNoisePsd: List<Double> = emptyList(),
) {
    /** True only for a completed calibration state whose evidence is recent and finite. */
    fun isUsable(nowEpochMs: Long, maxAgeMs: Long): Boolean {
        // Only these three states count as complete; every other state is never usable.
        if (state !in setOf(
                CalibrationState.NOISE_PROFILED,
                CalibrationState.RESPONSE_VERIFIED,
                CalibrationState.LIMITED,
            )
        ) return false
        val measuredAt = measuredAtEpochMs ?: return false
        // Rejects negative timestamps and measurements later than now, which would give a negative
        // age below.
        if (measuredAt < 0 || nowEpochMs < measuredAt || maxAgeMs < 0) return false
        // An age exactly equal to maxAgeMs still passes: measured at 1000, now 6000, max 5000.
        if (nowEpochMs - measuredAt > maxAgeMs) return false

        // Unknown (null) values are allowed; only present values must be finite.
        val values = listOf(sampleRateHz, measuredNoise, referenceValue, responseMetric)
        if (values.any { it != null && (it.isInfinite() || it.isNaN()) }) return false
        if (sampleRateHz != null && sampleRateHz <= 0.0) return false
        // An empty spectrum passes; entries must be finite and non-negative.
        if (spectralNoisePsd.any { value -> value.isInfinite() || value.isNaN() || value < 0.0 }) return false

        return true
    }

    /** True only when the response is verified with a finite metric and an evidence id. */
    fun hasKnownResponse(): Boolean =
        state == CalibrationState.RESPONSE_VERIFIED &&
            responseMetric?.let { !it.isInfinite() && !it.isNaN() } == true &&
            !evidenceId.isNullOrBlank()
}
