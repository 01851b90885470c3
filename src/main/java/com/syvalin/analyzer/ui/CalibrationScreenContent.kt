/*
 * Builds the calibration and measurement screen. A header row with a back button sits at the top,
 * followed by a status card that appears only while a step is set. Below them a scrolling list
 * holds the profile status, two hint lines, the calibration card and the bench card, then one row
 * per bench result. All state arrives as MutableState handles shared with these child items, so
 * anything a child writes recomposes whatever this screen reads from the same handle.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.AbBench
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import kotlinx.coroutines.CoroutineScope

/**
 * ensureMicrophone, scope, context and onPrepareMeasurement are not used here directly; they are
 * handed on to CalibrationItem and BenchCardItem.
 */
internal class CalibrationScreenContent(
    private val ensureMicrophone: (() -> Unit) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onPrepareMeasurement: () -> Unit,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val step: MutableState<String>,
    private val expectedDurationMs: MutableState<Long>,
    private val operationStartedAtMs: MutableState<Long>,
    private val failed: MutableState<Boolean>,
    private val profile: MutableState<Calibration.Profile?>,
    private val bench: MutableState<List<AbBench.Result>>) {
    @Composable
operator fun invoke() {
    // The column fills the screen with 16dp padding. The header and status card take their natural
    // height, and the list below gets whatever is left.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(
                Modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title absorb the row's free width, which pushes the back
                // button to the right edge.
                Text(
                    "Kalibracja i pomiar",
                    color = onBackground,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // While busy is true the button is disabled, so the user cannot leave the screen
                // in the middle of an operation.
                TextButton(onBack, enabled = !busy.value) { Text("Wykres") }
            }
            Spacer(Modifier.height(10.dp))
            // The current step is only shown while there is one
            if (step.value.isNotBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceHigh)
                ) {
                    // The status column gets the Card's ColumnScope as this, so it lays out inside
                    // the card.
                    CalibrationScreenStatusColumn(busy, expectedDurationMs, operationStartedAtMs, step, failed)(this)
                }
            }
            // weight(1f) gives the list the height remaining below the header and status card,
            // with 10dp between items.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
    StatusCardItem(profile)(this)
                }
        item {
    HintRow(
                    "Kalibracja używa kodeków aktywnych na gałęzi testowej i uwzględnia akustykę pomieszczenia. By wykrywać różnice jakościowe, nie traktuj wyników jako absolutnej miary audiofilskiej."
                )
                }
        item {
    HintRow(
                    "Gdy zastawisz mikrofon lub wkleisz plik, wartości nie będą pochodzić z kalibrowanego mikrofonu; aplikacja pokaże dla nich niepewność zamiast udawać pełną skalibrowaną wartość."
                )
                }
        item {
    CalibrationItem(ensureMicrophone, context, scope, onPrepareMeasurement, busy, failed, step, expectedDurationMs, operationStartedAtMs, bench, profile)(this)
                }
        item {
    BenchCardItem(scope, context, onPrepareMeasurement, busy, bench, failed, expectedDurationMs, operationStartedAtMs, step)(this)
                }
        // Reading bench.value inside the list builder rebuilds the result rows whenever the bench
        // list is replaced. An empty list leaves only the five fixed items.
        for (result in bench.value) {
                // Each row is keyed by result.name to keep its identity across updates. Names must
                // be unique, because LazyColumn rejects duplicate keys.
                item(key = result.name) {
                    BenchResultItem(result)(this)
                }
            }
            }
        }
}
}

/** One muted line of advice in the list. */
@Composable
private fun HintRow(text: String) {
    Text(text, color = muted, fontSize = 12.sp)
}
