/*
 * Draws a card with four lines in fixed order: the title in the accent color, the device action,
 * then the context and the commitment in muted text.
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
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * A step the user does by hand: what to do with the phone, why, and what comes next.
 */
@Composable
internal fun UserActionCard(title: String, deviceAction: String, context: String, commitment: String) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title is bold at 16 sp, larger than the 14 sp action and the 13 sp notes.
            Text(title, color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(deviceAction, color = onBackground, fontSize = 14.sp)
            // The "Dlaczego:" and "Następnie:" prefixes are added here, so callers pass bare
            // sentences; the context parameter is plain text, not an Android Context.
            Text("Dlaczego: $context", color = muted, fontSize = 13.sp)
            Text("Następnie: $commitment", color = muted, fontSize = 13.sp)
        }
    }
}
