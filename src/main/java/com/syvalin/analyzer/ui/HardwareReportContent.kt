/*
 * Draws the report's hardware inventory text as a single labelled row inside an enclosing column
 * section.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HardwareReportContent(
    private val report: MutableState<DiagnosticsData>,
) {
    @Composable
    operator fun invoke(reportSection: ColumnScope) {
        reportSection.apply {
            // Reading report.value during composition makes a new report value recompose this row.
            ReportRow("Inwentarz sensorów", report.value.hardware)
        }
    }
}
