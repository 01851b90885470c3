/*
 * Renders the calibration button's caption from the shared busy flag, so the text switches to an
 * in-progress message whenever a measurement runs.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class CalibrationScreenButtonLabel(
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(if (busy.value) "Pomiar w toku…" else "Kalibruj ten telefon", fontWeight = FontWeight.SemiBold)
    }
}
