/*
 * Renders the result section of the report: the conclusion's title, meaning and suggested action,
 * then a signal score and a button that opens a documentation page. The score comes from
 * RiskEngine.evaluate, fed with the sensor readings and the device alert list and counts passed in
 * by the caller. The title uses the warning color when the conclusion needs attention and cyan
 * otherwise.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.Alert
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.RiskEngine
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.warning

@Composable
fun LazyItemScope.ConclusionItem(
    conclusion: ReportConclusion,
    readings: Map<String, SensorReading>,
    deviceAlerts: List<Alert>,
    deviceCritical: Int,
    deviceHigh: Int,
    context: Context
) {
    ReportSection("Twój wynik") {
        Text(conclusion.title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = if (conclusion.needsAttention) warning else cyan)
        Text(conclusion.meaning, modifier = Modifier.padding(vertical = 8.dp), color = onBackground)
        Text("Co teraz", color = cyan, fontWeight = FontWeight.Bold)
        Text(conclusion.action, color = onBackground)
        // The score is recomputed on every recomposition and not stored; only the map's values are
        // passed, so the reading keys are dropped.
        val risk = RiskEngine.evaluate(readings.values.toList(), deviceAlerts, deviceCritical, deviceHigh)
        // The text appends "/100", but nothing here clamps the value, so it shows whatever
        // evaluate returns.
        Text("Wskaźnik sygnałów: ${risk.score}/100", modifier = Modifier.padding(top = 8.dp), color = onBackground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/dokumentacja.html")))
        }) {
            Text("Szczegóły wyników i bezpiecznego trybu testu")
        }
    }

}
