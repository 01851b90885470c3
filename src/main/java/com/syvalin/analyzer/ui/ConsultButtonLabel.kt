package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label that shows a busy text while the report is being prepared.
 */
@Composable
internal fun RowScope.ConsultButtonLabel(busy: Boolean) {
    // Busy text replaces the price label while busy is true.
    Text(if (busy) "Przygotowuję raport…" else "PRZEŚLIJ RAPORT DO EKSPERTA — 50 ZŁ")
}
