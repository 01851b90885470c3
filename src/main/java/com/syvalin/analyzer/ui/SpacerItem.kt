/*
 * Composes an empty 24 dp tall spacer that separates neighbouring items vertically.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SpacerItem() {
    Spacer(Modifier.height(24.dp))
}
