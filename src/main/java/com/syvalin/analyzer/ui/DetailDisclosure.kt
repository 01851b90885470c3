package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Expandable section with an optional one-line explanation; the expandable part is [ResultDetails].
 */
@Composable
fun DetailDisclosure(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    ResultDetails(title = title, subtitle = subtitle, content = content)
}
