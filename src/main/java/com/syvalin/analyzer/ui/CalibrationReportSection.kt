/*
 * Places the calibration row inside a titled report section that fills one lazy-list item.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CalibrationReportSection(
    private val report: MutableState<DiagnosticsData>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.apply {
            ReportSection("Profil tła tego telefonu") {
                // `this` is the section lambda's ColumnScope, which the content wrapper takes as
                // its argument.
                CalibrationReportContent(report)(this)
            }
        }
    }
}
