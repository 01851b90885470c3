/*
 * Supplies the fixed text shown inside the report button.
 */
package com.syvalin.analyzer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ReportButtonLabel() {
    Text("Pokaż raport")
}
