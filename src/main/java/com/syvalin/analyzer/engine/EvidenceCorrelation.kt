/*
 * Pairs readings from different physical sources in the same session whose time windows overlap,
 * and reports microphone–accelerometer pairs whose peak frequencies nearly match. Readings first
 * pass EvidencePolicy.hasMeasurement plus checks for good quality, elapsedRealtime timestamps and
 * non-null session and window bounds, so the later non-null assertions cannot fail. At most ten
 * findings are returned.
 */
package com.syvalin.analyzer.engine

import kotlin.math.abs
import kotlin.math.max

/** Conservative cross-sensor observation, never physical proof of concealed equipment. */
object EvidenceCorrelation {
    fun findings(readings: Collection<SensorReading>): List<CorrelationFinding> {
        val valid = readings.filter {
            EvidencePolicy.hasMeasurement(it) &&
                it.evidence.quality == DataQuality.GOOD &&
                it.evidence.timestampBasis == "elapsedRealtime" &&
                it.evidence.sessionId != null &&
                it.evidence.windowStartNanos != null &&
                it.evidence.acquiredAtNanos != null
        }
        return buildList {
            for (a in valid) for (b in valid) {
                // Skips self-pairs and reversed pairs so each pair is tested once; two readings
                // with equal sensorId are never paired.
                if (a.sensorId >= b.sensorId) continue
                if (EvidencePolicy.physicalSource(a) == EvidencePolicy.physicalSource(b)) continue
                val aw = a.evidence
                val bw = b.evidence
                if (aw.sessionId != bw.sessionId) continue
                val overlapStart = maxOf(aw.windowStartNanos!!, bw.windowStartNanos!!)
                val overlapEnd = minOf(aw.acquiredAtNanos!!, bw.acquiredAtNanos!!)
                // The overlap runs from the later window start to the earlier acquisition time;
                // equal bounds still count as overlapping.
                if (overlapStart > overlapEnd) continue
                val sources = setOf(EvidencePolicy.physicalSource(a), EvidencePolicy.physicalSource(b))
                if (sources != setOf("microphone", "accelerometer")) continue
                // The tolerance scales with the first reading's peak: at 100 Hz it is max(2, 3) =
                // 3, so 103 matches and 104 does not; at 50 Hz the 2 Hz floor applies.
                val audioHz = aw.peakHz ?: continue
                val vibrationHz = bw.peakHz ?: continue
                if (abs(audioHz - vibrationHz) <= max(2.0, audioHz * 0.03)) {
                    add(CorrelationFinding(listOf(a.sensorId, b.sensorId),
                        "Zbieżna częstotliwość audio i drgań w nakładających się oknach. Możliwe wspólne zjawisko; nie identyfikacja urządzenia."))
                }
            }
        }.take(10)
    }
}
