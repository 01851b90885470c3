/*
 * Places the hardware row inside a titled report section that fills one lazy-list item and shares
 * the same report state.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HardwareReportSection(
    private val report: MutableState<DiagnosticsData>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.apply {
            ReportSection("Sprzęt") {
                // Passes the section lambda's ColumnScope receiver on to the content wrapper.
                HardwareReportContent(report)(this)
            }
        }
    }
}
