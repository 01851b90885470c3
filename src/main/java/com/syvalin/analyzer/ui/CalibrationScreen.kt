/*
 * Runs the calibration screen and shows its results as cards: the stored background profile, the
 * calibration progress and the comparison bench results. CalibrationScreen creates the state
 * holders and passes them down. calibrate writes to those same MutableState objects from a
 * coroutine, so the UI recomposes as step, busy, failed and profile change. busy stays true from
 * the call to calibrate until its coroutine ends, whether it succeeds, fails or is cancelled.
 * StatusCard, Val and BenchRow only read their arguments and draw them.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.AbBench
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.engine.diagnostics.DiagnosticStage
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.success
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Owns the screen's state, and remember keeps each holder across recompositions. guard defaults to
 * running the given action at once, with no extra step.
 */
@Composable
fun CalibrationScreen(
        onBack: () -> Unit,
        onPrepareMeasurement: () -> Unit = {},
        guard: (() -> Unit) -> Unit = { action -> action() },
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Calibration.load runs only when the screen first enters composition. Later changes come from
    // calibrate assigning the newly measured profile.
    val profile = remember { mutableStateOf(Calibration.load(ctx)) }
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf("") }
    // Stays empty until bench results are written into it. calibrate clears it on every start, so
    // results from before are not shown next to a new profile.
    val results = remember { mutableStateOf<List<AbBench.Result>>(emptyList()) }
    val failed = remember { mutableStateOf(false) }
    // This is the expected calibration length fed to the countdown, together with the start
    // time below.
    val progressDuration = remember { mutableStateOf(24_000L) }
    // Stays at 0 until the first calibration start, when calibrate sets it.
    val progressStart = remember { mutableStateOf(0L) }

    // Podczas trwającej kalibracji Back jest ignorowany.
    BackHandler { if (!busy.value) onBack() }

    AnalyzerTheme {
        // The screen's body: step card, stored profile, calibration form, comparison bench and
        // its results. guard asks for the permissions before a calibration starts.
        CalibrationScreenBody(guard, ctx, scope, onPrepareMeasurement, onBack, busy, step, progressDuration,
            progressStart, failed, profile, results)
    }
}

/**
 * Starts one calibration run. The state resets run on the caller's thread before launch, so the
 * next frame already shows the opening message and the cleared results. The coroutine then calls
 * onPrepareMeasurement and Calibration.run in that order. Each progress message from run goes
 * straight into step.
 */
internal fun calibrate(
        ctx: Context,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        progressDuration: MutableState<Long>,
        progressStart: MutableState<Long>,
        failed: MutableState<Boolean>,
        results: MutableState<List<AbBench.Result>>,
        step: MutableState<String>,
        onPrepareMeasurement: () -> Unit,
        profile: MutableState<Calibration.Profile?>,
) {
    // The diagnostics stage is begun and its context refreshed synchronously, before the coroutine
    // starts. This happens ahead of any capture in the catch block below.
    DiagnosticRuntime.begin(DiagnosticStage.CALIBRATION)
    DiagnosticRuntime.refreshContext(ctx)
    // busy is set before the coroutine starts. The button, the header's back button and the
    // system Back handler are then disabled from the next frame, not only after measurement
    // begins.
    busy.value = true
    progressDuration.value = 24_000L
    // elapsedRealtime is monotonic and counts time spent in sleep. Changing the wall clock
    // during calibration does not shift the countdown. The duration is reset to 24 s on
    // every start together with this start time.
    progressStart.value = SystemClock.elapsedRealtime()
    // Clears the outcome of any earlier run, so an old error or old bench rows do not stay on
    // screen during the new one.
    failed.value = false
    results.value = emptyList()
    step.value = "Rozpoczynam kalibrację — pozostaw telefon nieruchomo."
    scope.launch {
        try {
            // Runs inside the try block, so an exception thrown while preparing is reported the
            // same way as a measurement failure.
            onPrepareMeasurement()
            // The returned profile replaces the one on screen. The !! on the next line reads the
            // value assigned here. If run gave null, the NullPointerException falls into the
            // Exception branch and shows as a failed calibration.
            profile.value =
                    Calibration.run(ctx) { message -> step.value = message }
            step.value = profile.value!!.completionMessage()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed.value = true
            // The error is classified with DiagnosticCode.CALIBRATION passed in, then captured
            // under the tag "calibration". The returned record supplies the code, id and action
            // that step shows below.
            val diagnostic = DiagnosticRuntime.capture(
                DiagnosticPrivacy.classify(error, DiagnosticCode.CALIBRATION),
                "calibration",
                error,
            )
            step.value = "${diagnostic.code.code} / ${diagnostic.id}: ${diagnostic.code.action}"
        } finally {
            // Runs after success, failure and cancellation alike, which re-enables the start
            // button and Back.
            busy.value = false
        }
    }
}

@Composable
internal fun StatusCard(p: Calibration.Profile?) {
    // All three conditions are needed for the green header. A profile that exists but is stale or
    // has zero measured channels gets the warning header, yet its details are still listed below.
    val ok = p != null && p.fresh && p.measuredChannelCount > 0
    Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceHigh)
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                        Modifier.size(10.dp)
                                .background(
                                        if (ok) success else warning,
                                        RoundedCornerShape(5.dp)
                                )
                )
                Spacer(Modifier.width(8.dp))
                Text(
                        if (ok) "Profil tła zapisany: " + p!!.measuredChannelCount + "/4 kanałów"
                                else "Brak aktualnej kalibracji",
                        color = if (ok) success else warning,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(6.dp))
            if (p == null) {
                Text(
                        "Detektory używają progów nominalnych. Zadziałają, ale mniej " +
                                "wiarygodnie na nietypowej obudowie lub w nietypowym otoczeniu.",
                        color = muted,
                        fontSize = 12.sp
                )
            } else {
                // Integer division by the milliseconds in a day rounds down. 90_000_000 ms gives
                // 1, shown as "1 dni". 50_000_000 ms gives 0, shown as "less than a day".
                val ageDays = p.ageMs / 86_400_000L
                Text(
                        p.model + " · sprzed " + if (ageDays == 0L) "mniej niż doby"
                                else ageDays.toString() + " dni",
                        color = muted,
                        fontSize = 11.sp
                )
                // A new formatter is built on each recomposition with the device locale. The
                // pattern fixes the order of the fields.
                Text(
                        "Zapis: " + SimpleDateFormat(
                                        "dd.MM.yyyy HH:mm:ss",
                                        Locale.getDefault()
                                )
                                .format(Date(p.timestamp)),
                        color = muted,
                        fontSize = 11.sp
                )
                Spacer(Modifier.height(6.dp))
                // Each quantity has its own number of decimals. For example, the magnetic spread
                // shows two decimals and the measured rates none.
                Val("Podłoga szumu audio", p.audioFloorDbfs, "dBFS", 1)
                Val("Tło magnetyczne", p.magBaselineUt, "µT", 1)
                Val("Rozrzut pola (MAD)", p.magMadUt, "µT", 2)
                Val("Szum akcelerometru", p.accNoise, "m/s²", 3)
                Val("Światło przy kalibracji", p.lightLx, "lx", 0)
                Val("Magnetometr — zmierzone", p.magHz, "Hz", 0)
                Val("Akcelerometr — zmierzone", p.accHz, "Hz", 0)
                // Checks only fresh, apart from ok. A stale profile therefore shows both the
                // warning header and this hint.
                if (!p.fresh) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                            "Kalibracja starsza niż tydzień — powtórz ją.",
                            color = warning,
                            fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/**
 * Draws one label and value row. Locale.US keeps a dot as the decimal separator whatever the
 * device language. For example, value 3.14159 with decimals 2 builds the format "%.2f %s" and
 * prints "3.14 µT". A null value prints "brak" in the muted colour.
 */
@Composable
private fun Val(
        label: String,
        value: Double?,
        unit: String,
        decimals: Int,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
        Text(
                if (value == null) "brak"
                        else String.format(Locale.US, "%." +
                                decimals +
                                "f %s", value, unit),
                color = if (value == null) muted else onBackground,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Draws one bench result as a card: the name and gain on top, then the baseline and improved
 * values side by side, then an optional note.
 */
@Composable
internal fun BenchRow(r: AbBench.Result) {
    Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceHigh)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                        r.name,
                        color = onBackground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                )
                // A null gain shows a prompt to repeat the comparison, in the muted colour instead
                // of the success colour.
                Text(
                        r.gain ?: "powtórz porównanie pomiarów",
                        color = if (r.gain != null) success else muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(5.dp))
            // Both columns have weight 1f, so the baseline and improved texts each take half of
            // the row.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(
                            "ODNIESIENIE",
                            color = muted,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                    )
                    Text(r.baseline, color = muted, fontSize = 11.sp)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                            "aplikacja.example",
                            color = cyan,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                    )
                    Text(r.improved, color = onBackground, fontSize = 11.sp)
                }
            }
            // A note that is empty or only whitespace is skipped together with its spacer, so the
            // card ends right after the two columns.
            if (!r.note.isBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(r.note, color = muted, fontSize = 10.sp)
            }
        }
    }
}
