package com.syvalin.analyzer.engine

/**
 * Resolves readings still in MEASURING when a diagnostic session ends
 * mid-window. A reading with collected data becomes OK with DEGRADED evidence
 * and a partial-window note; one with nothing collected becomes UNAVAILABLE.
 */
object SessionFinalizer {

    fun finalize(readings: Map<String, SensorReading>): Map<String, SensorReading> =
        readings.mapValues { (_, reading) -> finalize(reading) }

    fun finalize(reading: SensorReading): SensorReading {
        // Readings not in MEASURING are already resolved and pass through unchanged.
        if (reading.status != ReadingStatus.MEASURING) return reading
        // A missing sample count counts as zero; a null value with positive samples still counts
        // as partial data, not missing.
        return if (reading.value == null && (reading.evidence.sampleCount ?: 0) <= 0) {
            reading.copy(
                status = ReadingStatus.UNAVAILABLE,
                detail = "Tor nie dostarczył danych przed końcem sesji. ${reading.detail.orEmpty()}",
                evidence = reading.evidence.copy(
                    quality = DataQuality.INVALID
                )
            )
        } else {
            reading.copy(
                status = ReadingStatus.OK,
                detail = "Sesja zakończyła się w trakcie okna tego toru — dane są CZĘŚCIOWE, nie brakujące. ${reading.detail.orEmpty()}",
                evidence = reading.evidence.copy(
                    quality = DataQuality.DEGRADED,
                    qualityNote = "Niepełne okno pomiaru (koniec sesji); zebrane dane zachowane."
                )
            )
        }
    }
}
