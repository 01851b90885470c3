/*
 * Draws the launch and build rows of the diagnostics report.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AppSectionContent(val report: MutableState<DiagnosticsData>) { @Composable
 operator fun invoke(scope: ColumnScope) {
    // Reading the state's value here makes these rows recompose whenever the report changes.
    ReportRow("Uruchomienie UI", report.value.launch)
    ReportRow("Build", report.value.build)
}
 }
