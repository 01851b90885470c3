/*
 * Shows a fixed card about preparing the measuring spot, where only the closing instruction
 * changes with the scan stage passed in.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvalin.analyzer.engine.ScanStage

// Przygotowanie miejsca pomiaru; wskazówka zależy od tego, czy kalibracja już trwa.
internal class CalibrationHintItem(private val scanStage: ScanStage) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() {
        // During CALIBRATING the user is told to wait and then start the scan; every other stage,
        // including those after calibration, gets the instruction to press Start for calibration.
        UserActionCard(
            "Przygotuj miejsce pomiaru",
            deviceAction = "Połóż telefon nieruchomo. Zachowaj ciszę i nie zasłaniaj mikrofonu.",
            context = "ruch i dźwięki zmieniają poziom tła, do którego porównujemy późniejsze odczyty.",
            commitment = if (scanStage == ScanStage.CALIBRATING) "poczekaj na wynik kalibracji. Potem samodzielnie uruchom skan."
            else "naciśnij Start — kalibracja telefonu. Po jej zakończeniu wybierz Start skanu.",
        )
    }
}
