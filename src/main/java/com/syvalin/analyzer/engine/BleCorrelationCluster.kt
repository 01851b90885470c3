package com.syvalin.analyzer.engine

/**
 * Korelacja urządzeń BLE rotujących adres MAC — jawna heurystyka.
 * Grupa identyfikatorów, które mogły być kolejnymi adresami tego samego urządzenia
 * (wspólna sygnatura). NIE jest to dowód tożsamości.
 */
data class BleCorrelationCluster(
    val signature: String,
    val members: List<String>,
    val rotations: Int,
    val samples: Int,
    val firstAtNanos: Long,
    val lastAtNanos: Long,
    val cadence: BleCadence?,
    val rssiTrend: RssiTrend,
    val evidenceClass: BleEvidenceClass,
    val confidence: Int,
    val reasons: List<String>,
) {
    /**
     * Whole seconds, truncated: 2_900_000_000 ns gives 2; if lastAtNanos precedes firstAtNanos the
     * negative span is clamped to 0.
     */
    val spanSeconds: Long get() = ((lastAtNanos - firstAtNanos) / 1_000_000_000L).coerceAtLeast(0)
}
