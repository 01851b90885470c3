/*
 * Draws the report's calibration text as a single labelled row inside an enclosing column section.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CalibrationReportContent(
    private val report: MutableState<DiagnosticsData>,
) {
    @Composable
    operator fun invoke(reportSection: ColumnScope) {
        reportSection.apply {
            // Reading report.value during composition makes this row recompose whenever the
            // state's value is replaced.
            ReportRow("Profil", report.value.calibration)
        }
    }
}
