/*
 * Holds a scan summary as a level, title, description, score, alerts and source and warning
 * counts; initial() builds the state shown before any scan.
 */
package com.syvalin.analyzer.engine

/**
 * Werdykt podsumowania skanu: poziom, tytuł, opis, wynik punktowy, alarmy
 * oraz liczniki źródeł i ostrzeżeń.
 */
data class Verdict(
    val level: VerdictLevel,
    val title: String,
    val description: String,
    val score: Int,
    val alerts: List<Alert>,
    val independentSources: Int = 0,
    val measuredSources: Int = 0,
    val auditWarnings: Int = 0,
    val contextWarnings: Int = 0,
) {
    /**
     * Recognises that pre-scan state by its title prefix, so changing the title in initial() also
     * changes when this is true.
     */
    val needsMeasurementWording: Boolean
        get() = measuredSources == 0 && alerts.isEmpty() &&
            title.startsWith("Otoczenie bez odczytu")

    companion object {
        fun initial() = Verdict(
            level = VerdictLevel.NOTHING,
            title = "Otoczenie bez odczytu",
            description = "Rozpocznij skanowanie, aby zebrać pomiary.",
            score = 0,
            alerts = emptyList(),
        )
    }
}
