/*
 * Renders the closing "Wnioski końcowe" section as one bulleted line for each conclusion that
 * FamilyClosing.sessionConclusions derives from the report conclusion.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.Alert
import com.syvalin.analyzer.engine.FamilyClosing
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.RiskEngine
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.onBackground

internal class FinalConclusionSection(
    private val readings: Map<String, SensorReading>,
    private val deviceAlerts: List<Alert>,
    private val deviceCritical: Int,
    private val deviceHigh: Int,
    private val conclusion: ReportConclusion,
) {
    @Composable
    fun LazyItemScope.Content() {
    // RiskEngine.evaluate scores the readings together with the device alert list and the critical
    // and high device counts.
    val risk = RiskEngine.evaluate(readings.values.toList(), deviceAlerts, deviceCritical, deviceHigh)
    // Collects the labels of readings whose status is WARNING or CRITICAL, so a scan where every
    // reading has another status gives an empty list.
    val unusual = readings.values
        .filter { it.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL) }
        .map { it.label }
    ReportSection("Wnioski końcowe") {
        // Each conclusion gets a bullet prefix and 6 dp of bottom padding, and an empty conclusion
        // list renders no bullet lines.
        for (bullet in FamilyClosing.sessionConclusions(conclusion)) {
            Text(
                "• $bullet",
                modifier = Modifier.padding(bottom = 6.dp),
                color = onBackground, fontSize = 13.sp,
            )
        }
    }
    }
}
