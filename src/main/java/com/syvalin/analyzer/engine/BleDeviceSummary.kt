/*
 * Summarizes one BLE device from radio metadata only, with sighting times in nanoseconds and a
 * derived classification and feature signature.
 */
package com.syvalin.analyzer.engine

/** Urządzenie BLE meta-analizatora — tylko metadane radiowe, bez IQ, bez payloadu. */
data class BleDeviceSummary(
    val identity: String,
    val alias: String,
    val firstAtNanos: Long,
    val lastAtNanos: Long,
    val samples: Int,
    val lastRssiDbm: Int?,
    val addressKind: BleAddressKind,
    val localName: String?,
    val manufacturerIds: Set<Int>,
    val serviceUuids: List<String>,
    val classification: BleClassification,
    val featureSignature: String,
) {
    /**
     * Truncates to whole seconds, so 2_900_000_000 ns gives 2, and a last time before the first
     * clamps to 0.
     */
    val dwellSeconds: Long get() = ((lastAtNanos - firstAtNanos) / 1_000_000_000L).coerceAtLeast(0)
}
