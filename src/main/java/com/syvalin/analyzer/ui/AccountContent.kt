/*
 * Shows one card headed "Konto" and a single muted line saying the app has no account service. It
 * has no buttons and no state. It draws the same thing whatever scanOrCalibrating holds.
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
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh

/**
 * There is no account service: the card says so and offers nothing.
 */
@Composable
internal fun AccountContent(scanOrCalibrating: Boolean) {
    // Full width, with the surfaceHigh container colour that AreasCard and the alert cards also
    // use.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        // 16 dp inner padding, with 4 dp between the title and the message.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Konto", color = onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Smaller muted text keeps the message below the bold title in weight.
            Text("Ta aplikacja nie ma usługi konta.", color = muted, fontSize = 14.sp)
        }
    }
}
