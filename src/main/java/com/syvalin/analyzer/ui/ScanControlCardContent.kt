/*
 * Renders the body of the scan-control card by branching on two conditions: whether a scan is
 * running, and whether it targets a single sensor id. The three branches are a single-track
 * status, a timed countdown with a progress bar, or a stage-driven calibration and ready prompt.
 * The caller owns all state, and `remaining` comes in as a MutableLongState so the countdown text,
 * its spoken description and the progress lambda all read the same value. A primary button
 * follows, calling onStop while running and onStart otherwise, and an optional report button
 * appears only when onReport is given.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.danger
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground

/**
 * `singleSensorId` matters only when `running` is true, and an empty `readings` map is treated as
 * sensors still starting up. A null `startedAtMs` while running shows a placeholder instead of the
 * remaining time.
 */
@Composable
internal fun ColumnScope.ScanControlCardContent(
    running: Boolean,
    singleSensorId: String?,
    readings: Map<String, SensorReading>,
    remaining: MutableLongState,
    stage: ScanStage,
    calibrationMessage: String,
    calibrationStartedAtMs: Long,
    onStop: () -> Unit,
    onStart: () -> Unit,
    onReport: (() -> Unit)?,
    startedAtMs: Long?,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("OTOCZENIE", color = muted, style = MaterialTheme.typography.labelMedium)
        // The label is computed on every composition but shown only in the idle branch. PREPARE
        // and any stage not listed fall through to the preparation label.
        val stageLabel =
            when (stage) {
                ScanStage.CALIBRATING -> "KROK 1 / 2 • KALIBRACJA"
                ScanStage.READY -> "KROK 2 / 2 • GOTOWE DO SKANU"
                ScanStage.COMPLETE -> "SKAN ZAKOŃCZONY"
                ScanStage.STOPPED -> "SKAN PRZERWANY — RAPORT CZĘŚCIOWY"
                ScanStage.FAILED -> "KALIBRACJA WYMAGA POWTÓRZENIA"
                else -> "KROK 1 / 2 • PRZYGOTUJ TELEFON"
            }
        // The single-sensor check comes before the timed branch, so a running single-track scan
        // never shows the countdown or progress bar.
        if (running && singleSensorId != null) {
            Text(
                text = "SKAN POJEDYNCZEGO TORU",
                color = cyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Bez limitu czasu: wybrany tor mierzy tak długo, jak chcesz. Zakończ go przyciskiem u dołu ekranu, żeby przejść do raportu.",
                modifier = Modifier.padding(top = 6.dp),
                color = muted,
                fontSize = 14.sp,
            )
            // Counts readings whose status is UNAVAILABLE, for example one of three readings gives
            // a suffix with 1. When the map is empty, the startup text is shown and the count is
            // not used.
            val unavailable = readings.values.count { it.status == ReadingStatus.UNAVAILABLE }
            Text(
                text =
                    if (readings.isEmpty()) {
                        "Uruchamianie toru…"
                    } else {
                        "Tor pracuje" + if (unavailable > 0) " • $unavailable torów bez pomiaru" else ""
                    },
                color = muted,
                fontSize = 14.sp,
            )
        } else if (running) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                Text("Pozostało do końca skanu", color = cyan, fontSize = 14.sp)
                // Until `startedAtMs` is set, the text shows a startup placeholder rather than a
                // formatted remaining time.
                Text(
                    text = if (startedAtMs == null) "Uruchamianie…" else ScanSession.remainingLabel(
                        remaining.longValue,
                    ),
                    modifier =
                        Modifier.semantics {
                            // The spoken description always formats `remaining.longValue`, whether
                            // or not `startedAtMs` is set.
                            contentDescription =
                                "Pozostało ${ScanSession.remainingLabel(remaining.longValue)}"
                        },
                    color = onBackground,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Progress is the elapsed fraction 1 − remaining / DURATION_MS, computed inside the
            // lambda each time the indicator asks for it. With remaining at half of DURATION_MS it
            // is 0.5; a remaining value above DURATION_MS gives a negative result clamped to 0,
            // and a negative remaining is clamped to 1.
            LinearProgressIndicator(
                // Share of the 10-minute scan already elapsed
                progress = {
                    (1f - remaining.longValue.toFloat() / ScanSession.DURATION_MS).coerceIn(0f, 1f)
                },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = cyan,
                trackColor = graphite,
            )
            Spacer(Modifier.height(6.dp))
            // Same UNAVAILABLE count as in the single-track branch, here appended after the scan
            // duration label.
            val unavailable = readings.values.count { it.status == ReadingStatus.UNAVAILABLE }
            Text(
                text =
                    if (readings.isEmpty()) {
                        "Uruchamianie sensorów…"
                    } else {
                        "Skan ${ScanSession.DURATION_LABEL} • potem automatyczny raport" +
                            if (unavailable > 0) " • $unavailable torów bez pomiaru" else ""
                    },
                color = muted,
                fontSize = 14.sp,
            )
        } else {
            // Idle branch: the stage label is always shown, and the further lines depend on the
            // stage.
            Text(stageLabel, color = cyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Only these four stages get an explanatory message. COMPLETE and STOPPED show just
            // the label.
            if (stage in setOf(ScanStage.PREPARE, ScanStage.CALIBRATING, ScanStage.READY, ScanStage.FAILED)) {
                Text(
                    text =
                        if (calibrationMessage.isBlank()) {
                            // A blank `calibrationMessage` falls back to built-in text: READY gets
                            // the start-scan hint, and every other listed stage gets the
                            // place-the-phone hint. Any non-blank message replaces both.
                            if (stage == ScanStage.READY) {
                                "Kalibracja zakończona. Wybierz Start skanu; " +
                                    "po ${ScanSession.DURATION_LABEL} otworzy się raport."
                            } else {
                                "Połóż telefon nieruchomo w spokojnym miejscu. " +
                                    "Najpierw zmierzymy poziom tła."
                            }
                        } else {
                            calibrationMessage
                        },
                    modifier = Modifier.padding(top = 6.dp),
                    color = muted,
                    fontSize = 14.sp,
                )
            }
            // The estimated countdown is shown only during calibration and is measured from
            // `calibrationStartedAtMs`.
            if (stage == ScanStage.CALIBRATING) {
                EstimatedCountdown(
                    24_000L,
                    calibrationStartedAtMs,
                )
            }
            // Explains why the button below is disabled, since `enabled` is false for exactly this
            // stage.
            if (stage == ScanStage.CALIBRATING) {
                Text(
                    text =
                        "Start jest nieaktywny, bo kalibracja zbiera próbki. " +
                            "Poczekaj na wynik; skan wymaga potem osobnego uruchomienia.",
                    color = muted,
                    fontSize = 14.sp,
                )
            }
        }
        // A single button toggles between stop and start. Its colour depends on `running`, and its
        // spoken description depends on `running` first and then on `stage`.
        Button(
            onClick = {
                if (running) onStop() else onStart()
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .navigationBarsPadding()
                    .semantics {
                        contentDescription =
                            when {
                                running -> "Zatrzymaj skanowanie otoczenia"
                                // Only READY describes a scan start. Every other non-running
                                // stage, including COMPLETE, STOPPED and FAILED, describes a
                                // calibration start.
                                stage == ScanStage.READY -> "Start skanu ${ScanSession.DURATION_LABEL}"
                                else -> "Start kalibracji telefonu"
                            }
                    },
            enabled = stage != ScanStage.CALIBRATING,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = if (running) danger else cyan,
                    contentColor = graphite,
                ),
        ) {
            // ScanButtonLabel is given `running` and `stage`, and its result is invoked with the
            // button's row scope as receiver.
            ScanButtonLabel(running = running, stage = stage)(this)
        }
        // The report button exists only when a callback is supplied and, like the main button, is
        // disabled during calibration.
        if (onReport != null) {
            TextButton(
                onClick = onReport,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = stage != ScanStage.CALIBRATING,
            ) {
                ReportButtonLabel()
            }
        }
        // The partial-report note appears only while a scan is running and a report callback is
        // available.
        if (onReport != null && running) {
            Text(
                "Podczas skanu raport jest częściowy. Możesz go otworzyć także przed końcem pomiaru.",
                color = muted,
                fontSize = 14.sp,
            )
        }
    }
}
