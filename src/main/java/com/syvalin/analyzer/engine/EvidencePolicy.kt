/*
 * Classifies a reading by physical source and evidence kind, using the reading's own values when
 * set and fixed sensorId tables otherwise. Freshness lifetime, the measurement test, score weight
 * and age are derived from these. Because kind feeds ttlMillis, hasMeasurement and weight, editing
 * its table changes all three.
 */
package com.syvalin.analyzer.engine

object EvidencePolicy {
    fun physicalSource(r: SensorReading): String = r.evidence.physicalSource ?: when (r.sensorId) {
        "accel", "vibspectrum" -> "accelerometer"
        "mag", "acscan_native", "magnet", "tripwire_native" -> "magnetometer"
        "baro", "baro_guard" -> "pressure"
        "light", "lightwatch_native" -> "light"
        "audio", "acoustic" -> "microphone"
        "bt_classic", "ble" -> "bluetooth"
        else -> r.sensorId
    }

    fun kind(r: SensorReading): EvidenceKind = r.evidence.kind ?: when (r.sensorId) {
        "nfc", "usb", "emfprobe", "nljd" -> EvidenceKind.READINESS
        "accel", "gyro", "light", "proximity", "baro", "thermo", "cell", "lightwatch_native", "baro_guard", "wifi", "ble", "bt_classic" -> EvidenceKind.CONTEXT
        else -> EvidenceKind.MEASUREMENT
    }

    fun ttlMillis(r: SensorReading): Long = when {
        // On-change readings and readiness or device-audit kinds never expire; this branch is
        // checked before the per-sensor lifetimes.
        r.evidence.onChange || kind(r) in setOf(EvidenceKind.READINESS, EvidenceKind.DEVICE_AUDIT) -> Long.MAX_VALUE
        r.sensorId == "wifi" -> 45_000L
        r.sensorId in setOf("ble", "bt_classic") -> 60_000L
        else -> 10_000L
    }

    /**
     * Readiness readings never count as measurements, whatever their status or quality.
     */
    fun hasMeasurement(r: SensorReading): Boolean = kind(r) != EvidenceKind.READINESS &&
        r.status !in setOf(ReadingStatus.UNAVAILABLE, ReadingStatus.MEASURING) &&
        r.evidence.quality !in setOf(DataQuality.INVALID, DataQuality.STALE)

    /** Score weight of a measurement reading; halved unless data quality is good. */
    fun weight(r: SensorReading): Int {
        if (kind(r) != EvidenceKind.MEASUREMENT || !hasMeasurement(r)) return 0
        val base = when (r.status) { ReadingStatus.CRITICAL -> 25; ReadingStatus.WARNING -> 8; else -> 0 }
        // Integer halving: a critical reading of lower quality scores 12 and a warning scores 4.
        return if (r.evidence.quality == DataQuality.GOOD) base else base / 2
    }

    /**
     * Uses the acquisition time only when it is on the elapsedRealtime basis, and otherwise falls
     * back to the receive time. The result is null when neither is set, is never negative, and
     * truncates to whole milliseconds: 1,999,999 ns gives 1.
     */
    fun ageMillis(r: SensorReading, nowNanos: Long): Long? = r.evidence.acquiredAtNanos
        ?.takeIf { r.evidence.timestampBasis == "elapsedRealtime" }
        ?.let { ((nowNanos - it) / 1_000_000L).coerceAtLeast(0L) }
        ?: r.evidence.receivedAtNanos?.let { ((nowNanos - it) / 1_000_000L).coerceAtLeast(0L) }
}
