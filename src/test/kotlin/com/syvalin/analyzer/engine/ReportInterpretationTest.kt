/*
 * Checks the closing conclusion for a finished scan with no alerts.
 */
package com.syvalin.analyzer.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportInterpretationTest {
    @Test fun finishedScanWithOnlyObservationsSaysWhatWasMeasured() {
        val readings = listOf(
            SensorReading("wifi", SensorCategory.RADIO, "Wi-Fi", 3.0, "sieci", ReadingStatus.OK,
                evidence = MeasurementEvidence(kind = EvidenceKind.CONTEXT, sampleCount = 3)),
            SensorReading("baro", SensorCategory.ENVIRONMENT, "Barometr", null, "hPa", ReadingStatus.UNAVAILABLE,
                evidence = MeasurementEvidence(kind = EvidenceKind.MEASUREMENT)),
        )
        // Of the two readings only the Wi-Fi one has a value, and the expected meaning counts 1
        // position. The unavailable barometer is why the action points to the unchecked list.
        val conclusion = ReportInterpretation.conclude(readings, emptyList(), complete = true)
        assertEquals("Ten telefon zmierzył, ile mógł", conclusion.title)
        assertTrue(conclusion.meaning, conclusion.meaning.startsWith("Zapisano obserwacje sieci i czujników z 1 pozycji."))
        assertTrue(conclusion.action, conclusion.action.startsWith("Rozwiń „Czego nie udało się sprawdzić”"))
    }
}
