/*
 * Draws the app's title header: the name in large bold cyan over a one-line muted description of
 * the room check.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted

@Composable
internal fun HeaderContent() {
    // With no modifier, the column wraps its content instead of filling the width, so the caller
    // decides where it sits.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Analyzer", color = cyan, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Sprawdzenie pomieszczenia czujnikami i radiami tego telefonu.", color = muted, fontSize = 14.sp)
    }
}
