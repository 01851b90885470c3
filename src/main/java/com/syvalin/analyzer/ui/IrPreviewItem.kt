/*
 * Stacks a fixed self-inspection instruction card above the camera preview card with a 12 dp gap
 * between them. The collector is optional and goes to IrPreviewCard exactly as received.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvalin.analyzer.engine.Collector

// Samodzielne oględziny z podglądem z aparatu.
internal class IrPreviewItem(private val collector: Collector?) : LazyItemContent {
    @Composable override fun LazyItemScope.Content() {
        UserActionCard(
            "Oględziny wykonujesz samodzielnie",
            deviceAction = "Jeśli chcesz sprawdzić obraz, otwórz podgląd poniżej i skieruj aparat na wybrane miejsce. Zatrzymaj telefon.",
            context = "jasny punkt może być odbiciem, diodą lub szumem. Nie jest potwierdzeniem kamery ani podczerwieni.",
            commitment = "obejrzyj podejrzane miejsce bezpośrednio. Otwarcie podglądu nie zalicza oględzin; możesz je pominąć.",
        )
        Spacer(Modifier.height(12.dp))
        // A null collector is passed straight through, and this item does no null check of its
        // own.
        IrPreviewCard(collector)
    }
}
