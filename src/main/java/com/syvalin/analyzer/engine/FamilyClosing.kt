/*
 * Builds the Polish closing texts of a report: conclusion lines, recommendations and button
 * labels. conclusions picks one of three wordings, and recommendations passes fixed rescan and
 * specialist lines into analogRecommendations, which adds the shared expert-review step.
 */
package com.syvalin.analyzer.engine

/**
 * Czytelne warianty wniosków, rekomendacji i CTA.
 */
object FamilyClosing {
    const val CONSULT_EMAIL: String = "consult@mail.example"

    const val CTA_EMAIL_SELF: String = "WYŚLIJ RAPORT NA MÓJ E-MAIL"
    const val CTA_CONSULT: String = "PRZEŚLIJ RAPORT DO EKSPERTA — 50 ZŁ"
    const val CTA_EXIT: String = "WYJDŹ"

    /** Wnioski z decyzji wydanej w tej sesji. */
    fun sessionConclusions(conclusion: ReportConclusion): List<String> = listOf(
        conclusion.title,
        conclusion.meaning,
        conclusion.action,
    )

    /**
     * With no label, the scan is called a full scan.
     */
    fun conclusions(score: Int, threatenedLabels: List<String>, torLabel: String?): List<String> {
        val kind = torLabel ?: "pełny skan"
        // A non-empty label list takes priority over the score, so labelled signals are reported
        // even when the score is 0. With no labels, a score of zero or below gives the no-signal
        // text and a positive score gives the neutral summary.
        return if (threatenedLabels.isNotEmpty()) listOf(
            "Skan ($kind) wykazał sygnał na ${threatenedLabels.size} ${torach(threatenedLabels.size)}: ${threatenedLabels.joinToString(", ")}.",
            "Wskaźnik sygnałów na podstawie pomiarów z alertem: $score/100.",
            "Wynik dotyczy wyłącznie tej sesji i tego miejsca pomiaru.",
        ) else if (score <= 0) listOf(
            "Skan ($kind) nie wykazał sygnału na zmierzonych torach.",
            "Wynik dotyczy wyłącznie tej sesji i tego miejsca pomiaru.",
        ) else listOf(
            "Skan ($kind) zakończony. Wskaźnik sygnałów: $score/100.",
            "Wynik dotyczy wyłącznie tej sesji i tego miejsca pomiaru.",
        )
    }

    fun recommendations(hasThreat: Boolean): List<String> = analogRecommendations(
        hasThreat,
        rescanThreatened = "Powtórz skan zagrożonego toru — ten sam telefon, to samo miejsce, druga seria.",
        rescanElsewhere = "Wykonaj pomiar w innym miejscu pomieszczenia i porównaj oba raporty.",
        specialist = "Zleć audyt specjalistom TSCM, jeśli sygnał wraca w tym samym miejscu.",
    )

    /** Wspólne domknięcie rekomendacji. */
    fun analogRecommendations(hasThreat: Boolean, rescanThreatened: String, rescanElsewhere: String, specialist: String): List<String> = buildList {
        // The output has three items without a threat and five with one. The rescan of the
        // threatened channel comes first, and the closing advice comes last.
        if (hasThreat) add(rescanThreatened)
        add(rescanElsewhere)
        add("Wyślij raport do analizy przez eksperta (50 zł).")
        add(specialist)
        if (hasThreat) add("Zachowaj raport i skonsultuj powracający sygnał. Po potwierdzeniu zagrożenia przez specjalistę rozważ dalsze działania.")
    }

    /**
     * Only a count of exactly one uses the singular form; the caller passes only non-empty list
     * sizes.
     */
    private fun torach(n: Int): String = when {
        n == 1 -> "torze"
        else -> "torach"
    }
}
