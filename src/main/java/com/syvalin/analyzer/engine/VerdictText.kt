/*
 * Turns sensor readings and verdict levels into user-facing Polish text: toAlert builds an alert
 * from a reading's label, category and status, while title and description map each verdict level
 * to a fixed headline and a summary.
 */
package com.syvalin.analyzer.engine

/** Adapts a sensor reading to an alert event. */
fun SensorReading.toAlert(): Alert {
    val valueText = buildString {
        append(status.name)
        // Appends a space, the value and the unit with no separator between them, so 3.5 with unit
        // uT adds " 3.5uT"; a null value leaves only the status name.
        value?.let { append(" $it").append(unit) }
    }
    return Alert(
        label,
        category.name,
        valueText,
        "Zlokalizuj źródło i oddal się od niego.",
    )
}

/** User-facing headline describing the aggregate verdict. */
fun title(level: VerdictLevel): String = when (level) {
    VerdictLevel.NOTHING -> "Nic nietypowego"
    VerdictLevel.NOTHING_CLEAN -> "Niewielkie odchylenie"
    VerdictLevel.CHECK -> "Wymaga sprawdzenia"
    VerdictLevel.SIGNAL -> "Wykryto nietypowy sygnał"
    VerdictLevel.SIGNALS -> "Wykryto nietypowe sygnały"
}

/** Human-readable verdict summary for the given [score] (0–100). */
fun description(level: VerdictLevel, score: Int): String = when (level) {
    // Only this branch leaves the score out of the text.
    VerdictLevel.NOTHING -> "Brak sygnału na zmierzonych torach."
    VerdictLevel.NOTHING_CLEAN -> "Odchylenie na poziomie $score/100. Sprawdź szczegóły."
    VerdictLevel.CHECK -> "Sygnał $score/100 — obejrzyj zagrożone tory."
    VerdictLevel.SIGNAL -> "Silny sygnał $score/100. Sprawdź źródło."
    VerdictLevel.SIGNALS -> "Wiele sygnałów. Wskaźnik sygnałów $score/100."
}
