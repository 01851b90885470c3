/*
 * Adds the verdict's description and its two source counts as Text lines in the caller's Column.
 * As a ColumnScope extension, it can only be called from a Column's content.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.syvalin.analyzer.engine.Verdict
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground

@Composable
internal fun ColumnScope.VerdictDetails(
    verdict: Verdict
) {
    Text(verdict.description, fontSize = 14.sp, color = onBackground, lineHeight = 21.sp)
    Text(
        "Źródła z pomiarem: ${verdict.measuredSources} · wszystkie grupy źródeł w tej sesji: " +
            "${verdict.independentSources} (nie liczba anomalii)",
        fontSize = 14.sp,
        color = muted
    )
}
