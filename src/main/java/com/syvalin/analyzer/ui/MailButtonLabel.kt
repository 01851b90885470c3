/*
 * Supplies the mail button's text, and shows a progress message instead while the busy flag is
 * true.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MailButtonLabel(
    private val mailBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(button: RowScope) {
        button.apply {
            // The flag is read during composition, so setting it recomposes the label with the
            // other text.
            Text(
                if (mailBusy.value) "Przygotowuję raport…" else "WYŚLIJ RAPORT NA MÓJ E-MAIL"
            )
        }
    }
}
