/*
 * Places the app rows in a lazy-list item as a section headed "Aplikacja".
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AppSectionItem(val report: MutableState<DiagnosticsData>) { @Composable
 operator fun invoke(scope: LazyItemScope) {
    ReportSection("Aplikacja") {
        // The section's receiver is passed on as the column scope.
        AppSectionContent(report)(this)
    }
}
 }
