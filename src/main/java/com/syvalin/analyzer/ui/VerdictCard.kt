/*
 * Shows the verdict card: a fixed header, the title passed through TypewriterText, the score out
 * of 100, and VerdictDetails inside ResultDetails.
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
import com.syvalin.analyzer.engine.Verdict
import com.syvalin.analyzer.engine.VerdictLevel
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

/**
 * The verdict: its title revealed letter by letter, the score, and the explanation behind a
 * disclosure.
 */
@Composable
internal fun VerdictCard(verdict: Verdict) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("WYNIK", color = muted, fontSize = 12.sp)
            // The title is cyan only for VerdictLevel.NOTHING; every other level uses warning.
            Text(
                TypewriterText(verdict.title),
                color = if (verdict.level == VerdictLevel.NOTHING) cyan else warning,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The score is printed as is before "/100", with no clamping here, so 73 shows as
            // "Wskaźnik: 73/100".
            Text("Wskaźnik: ${verdict.score}/100", color = onBackground, fontSize = 14.sp)
            // VerdictDetails is a ColumnScope extension, so the lambda that ResultDetails receives
            // must run with a column scope as its receiver.
            ResultDetails { VerdictDetails(verdict) }
        }
    }
}
