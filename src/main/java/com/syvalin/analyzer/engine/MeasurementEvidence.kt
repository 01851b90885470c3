package com.syvalin.analyzer.engine

/**
 * Trust metadata. Every field is optional—providers record what their source can honestly expose. `timestampBasis` names
 * the clock the timestamps are based on.
 */
data class MeasurementEvidence(
    val physicalSource: String? = null,
    val sessionId: Long? = null,
    val acquiredAtNanos: Long? = null,
    val windowStartNanos: Long? = null,
    val receivedAtNanos: Long? = null,
    val timestampBasis: String = "elapsedRealtime",
    val sampleRateHz: Double? = null,
    val sampleCount: Int? = null,
    val droppedSamples: Int? = null,
    val clippingFraction: Double? = null,
    /** Source-reported accuracy; null means “not reported”. */
    val accuracy: Int? = null,
    val quality: DataQuality = DataQuality.UNKNOWN,
    val kind: EvidenceKind? = null,
    val onChange: Boolean = false,
    val peakHz: Double? = null,
    val calibrated: Boolean = false,
    val qualityNote: String? = null,
)
