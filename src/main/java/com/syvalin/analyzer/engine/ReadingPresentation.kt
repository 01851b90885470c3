/*
 * Turns a SensorReading into Polish display text. status picks a label from the reading status,
 * and lets the diagnostic code refine UNAVAILABLE and the evidence kind refine OK. value formats
 * the numeric reading with its unit.
 */
package com.syvalin.analyzer.engine

/** Maps raw engine values to neutral, user-facing language. */
object ReadingPresentation {
    fun status(reading: SensorReading): String = when (reading.status) {
        ReadingStatus.UNAVAILABLE -> when (reading.diagnosticCode) {
            "PKW-E002" -> "Wymagane uprawnienie"
            "PKW-E101" -> "Mikrofon niedostępny"
            "PKW-E301" -> "Kamera niedostępna"
            else -> "Pomiar niedostępny"
        }
        ReadingStatus.MEASURING -> "Trwa pomiar"
        ReadingStatus.WARNING -> "Wymaga sprawdzenia"
        ReadingStatus.CRITICAL -> "Silna anomalia — sprawdź źródło"
        ReadingStatus.OK -> when (EvidencePolicy.kind(reading)) {
            EvidenceKind.READINESS -> "Sprawdzono stan modułu"
            else -> "Odczyt bez alertu"
        }
    }

    fun value(reading: SensorReading): String? {
        val raw = reading.value ?: return null
        if (raw.isInfinite() || raw.isNaN()) return null
        // The default locale sets the decimal separator. For example, 3.14159 with unit µT gives
        // 3.14 µT, and a blank unit adds nothing.
        val number = "%.2f".format(raw)
        val unit = if (reading.unit.isBlank()) "" else " ${reading.unit}"
        val text = number + unit
        // Unavailable or stale readings still show their last number, labelled as a previous
        // reading.
        return if (reading.status == ReadingStatus.UNAVAILABLE || reading.evidence.quality == DataQuality.STALE) {
            "Poprzedni odczyt: $text"
        } else {
            text
        }
    }
}
