/*
 * Turns sensor readings and device priority counts into one Verdict with a level, title,
 * description, a 0–100 probability, alerts and diagnostic counts. evaluate groups readings by
 * physical source and keeps the highest-weight reading from each group. Critical readings with
 * positive weight become alerts, and warning or critical measurements feed combineProbabilities.
 * Device counts then set a minimum probability, and fixed bands pick the level.
 */
package com.syvalin.analyzer.engine

/**
 * Scala odczyty czujników i alerty urządzeń w werdykt aplikacji.
 */
object RiskEngine {

    fun evaluate(
        readings: List<SensorReading>,
        deviceAlerts: List<Alert> = emptyList(),
        deviceCritical: Int = 0,
        deviceHigh: Int = 0,
    ): Verdict {
        // Returns the initial verdict when both lists are empty, even if deviceCritical or
        // deviceHigh is nonzero.
        if (readings.isEmpty() && deviceAlerts.isEmpty()) return Verdict.initial()

        // Counts raw readings across all groups; this number appears only in the description.
        val unmeasured = readings.count {
            it.status in setOf(ReadingStatus.UNAVAILABLE, ReadingStatus.MEASURING) ||
                it.evidence.quality in setOf(DataQuality.INVALID, DataQuality.STALE)
        }

        // Odczyty pogrupowane wg fizycznego źródła; z każdej grupy liczy się ten o największej wadze.
        val sources = readings.groupBy(EvidencePolicy::physicalSource)
        // groupBy never yields an empty group, so maxBy cannot throw; among equal weights it keeps
        // the first reading.
        val evidence = sources
            .map { (_, items) -> items.maxBy(EvidencePolicy::weight) }
        val readingAlerts = evidence
            .filter {
                it.status == ReadingStatus.CRITICAL &&
                    EvidencePolicy.weight(it) > 0
            }
            .map(SensorReading::toAlert)
        val alerts = readingAlerts + deviceAlerts
        val riskyEvidence = evidence.filter {
            it.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL) &&
                EvidencePolicy.hasMeasurement(it) &&
                EvidencePolicy.kind(it) == EvidenceKind.MEASUREMENT
        }
        // The result is 0 only when there is no risky measurement, and at least 1 otherwise. For
        // example, one WARNING reading without GOOD quality gives 0.38 × 0.5 = 0.19, which becomes
        // 19.
        val sensorProbability = if (riskyEvidence.isEmpty()) {
            0
        } else {
            combineProbabilities(riskyEvidence).coerceIn(1, 100)
        }
        // Device priorities set a minimum: any critical device raises the probability to at least
        // 70, and any high-priority device to at least 40.
        val probability = maxOf(
            sensorProbability,
            when {
                deviceCritical > 0 -> 70
                deviceHigh > 0 -> 40
                else -> 0
            },
        )

        // Device counts are checked before the probability bands, so a high-priority device below
        // 45 gives CHECK rather than NOTHING or NOTHING_CLEAN. The bands are 0 for NOTHING, 1–24
        // for NOTHING_CLEAN, 25–44 for CHECK, 45–69 for SIGNAL and 70 or more for SIGNALS.
        val level = when {
            deviceCritical > 0 -> {
                if (probability >= 70) VerdictLevel.SIGNALS else VerdictLevel.SIGNAL
            }
            deviceHigh > 0 && probability < 45 -> VerdictLevel.CHECK
            probability <= 0 -> VerdictLevel.NOTHING
            probability < 25 -> VerdictLevel.NOTHING_CLEAN
            probability < 45 -> VerdictLevel.CHECK
            probability < 70 -> VerdictLevel.SIGNAL
            else -> VerdictLevel.SIGNALS
        }

        val description = buildString {
            if (riskyEvidence.isEmpty() && deviceCritical == 0 && deviceHigh == 0) {
                append(description(level, probability))
            } else {
                append("Wskaźnik sygnałów: $probability/100.")
                if (riskyEvidence.isNotEmpty()) {
                    append(" Tory pomiarowe z alertem: ${riskyEvidence.size}.")
                }
                if (deviceCritical > 0) {
                    append(" Wpisy o krytycznym priorytecie: $deviceCritical.")
                }
                if (deviceHigh > 0) {
                    append(" Wpisy o wysokim priorytecie: $deviceHigh.")
                }
            }
            if (unmeasured > 0) append(" Tory niedostępne lub bez aktualnego pomiaru: $unmeasured.")
        }

        // The level title needs at least one measured reading that is not a device audit;
        // otherwise the user is prompted to run a scan.
        val title = when {
            deviceCritical > 0 -> "Możliwy lokalizator/kamera w zasięgu"
            readings.any {
                EvidencePolicy.hasMeasurement(it) &&
                    EvidencePolicy.kind(it) != EvidenceKind.DEVICE_AUDIT
            } -> title(level)
            else -> "Otoczenie bez odczytu — uruchom skan"
        }

        // A source counts if any reading in its group qualifies, not just the representative
        // reading chosen above.
        val physicalSignalTracks = sources.values.count { items ->
            items.any {
                EvidencePolicy.hasMeasurement(it) &&
                    EvidencePolicy.kind(it) != EvidenceKind.DEVICE_AUDIT
            }
        }
        val auditDiagnostics = readings.count {
            EvidencePolicy.kind(it) == EvidenceKind.DEVICE_AUDIT &&
                it.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL)
        }
        val contextDiagnostics = readings.count {
            EvidencePolicy.kind(it) == EvidenceKind.CONTEXT &&
                it.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL)
        }
        return Verdict(
            level,
            title,
            description,
            probability,
            alerts,
            sources.size,
            physicalSignalTracks,
            auditDiagnostics,
            contextDiagnostics,
        )
    }

    /**
     * Treats channels as independent, giving 1 − Π(1 − p), with CRITICAL at 0.72 and WARNING at
     * 0.38, each halved unless quality is GOOD. For example, two GOOD critical readings give 1 −
     * 0.28² = 0.9216, which becomes 92.
     */
    internal fun combineProbabilities(threatened: List<SensorReading>): Int {
        var remaining = 1.0
        threatened.forEach { reading ->
            val base = when (reading.status) {
                ReadingStatus.CRITICAL -> 0.72
                ReadingStatus.WARNING -> 0.38
                else -> 0.0
            }
            val quality = if (reading.evidence.quality == DataQuality.GOOD) 1.0 else 0.5
            val channel = (base * quality).coerceIn(0.0, 0.95)
            remaining *= 1.0 - channel
        }
        // Truncates toward zero; an empty list yields 0, which is raised to 1.
        return ((1.0 - remaining) * 100.0).toInt().coerceIn(1, 100)
    }
}
