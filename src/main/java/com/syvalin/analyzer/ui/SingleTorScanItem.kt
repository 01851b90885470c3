package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvalin.analyzer.engine.ScanStage

// Skanowanie pojedynczego toru: użytkownik wybiera konkretny czujnik z listy i
// uruchamia go bez limitu czasu (kończy ręcznie). Każdy tor = osobna sesja = osobny raport.
internal class SingleTorScanItem(
    private val torOptions: List<ScanTorOption>, private val singleSensorId: String?,
    private val running: Boolean, private val scanStage: ScanStage,
    private val onScanTor: (String) -> Unit, private val onStopTor: () -> Unit,
) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() {
        ResultDetails(
            "Skanuj pojedynczy tor",
            "Uruchom TYLKO wybrany tor — bez limitu czasu, kończysz przyciskiem Zakończ. " +
                "Każdy tor to osobna sesja i osobny raport.",
        ) {
            // The callbacks pass through unchanged: onScanTor gets the chosen sensor id, and
            // onStopTor ends the session, since the single-tor scan has no time limit.
            SingleTorScanDetail(torOptions, singleSensorId, running, scanStage, onScanTor, onStopTor)
        }
    }
}
