/*
 * Renders a card for controlling a sound-only speech mask. The user picks a mode, a volume and a
 * session length, sees a zone plan and warnings that JammerPolicy computes from those picks, and
 * starts or stops playback through a JammerEngine. Local Compose state holds the picks and a
 * mirrored `active` flag, and the engine's auto-stop callback and the scan effect can both set
 * that flag back to false. The sliders and checkbox lock while `active` is true, so a running
 * session keeps the settings it was started with.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.jammer.JammerEngine
import com.syvalin.analyzer.jammer.JammerPolicy
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.danger
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.success
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning
import java.util.Locale

// UI maski akustycznej: wybor trybu, glosnosc, czas sesji i plan strefowy z [JammerPolicy].
@Composable
fun JammerSection(engine: JammerEngine? = null, scanRunning: Boolean = false) {
    // With no engine the section draws nothing, and it returns before any state is remembered.
    if (engine == null) return
    var mode by remember { mutableStateOf("mask") }
    var volPct by remember { mutableIntStateOf(70) }
    var sessionMin by remember { mutableIntStateOf(JammerPolicy.DEFAULT_SESSION_MIN) }
    // Seeded from `engine.active` only on first composition. After that it changes only through
    // this card's button, the auto-stop callback and the scan effect, so the engine being started
    // or stopped elsewhere is not reflected here.
    var active by remember { mutableStateOf(engine.active) }
    var ext by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }

    // This runs on every recomposition, so the engine is handed a fresh lambda each time. The
    // lambda clears `active` and leaves a note that is listed with the warnings below.
    engine.setOnAutoStop { active = false; note = "Auto-stop: sesja dobiegła końca." }
    // Podczas skanu silnik nieaktywny - zsynchronizuj stan przycisku.
    LaunchedEffect(scanRunning, engine.active) { if (scanRunning && !engine.active) active = false }

    // Converts the integer percent into the fraction that policy and engine receive, e.g. 70
    // becomes 0.7 and 0 becomes 0.0.
    val vol = volPct / 100.0
    // Both the plan and the warnings are recomputed on every recomposition, so they follow the
    // current choices even before START is pressed.
    val plan = JammerPolicy.zonePlan(mode, vol, ext)
    val warnings = JammerPolicy.warnings(mode, vol)
    // Twarda blokada uruchomienia podczas skanu. STOP nadal zawsze klikalny.
    val scanBlocked = scanRunning && !active
    val scanBlockMsg = "Skanowanie aktywne — maska nie może grać podczas pomiaru akustycznego " +
        "(mikrofon mierzy w tym samym paśmie). Zatrzymaj skan."

    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Maska akustyczna", color = cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Defensywne maskowanie mowy z głośnika telefonu — zero emisji RF. " +
                    "Dopełnienie detekcji, nie zamiennik.",
                color = muted, fontSize = 11.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))

            // Tryb
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ModeChip("mask", "MASKA MOWY", mode) { mode = it }
                ModeChip("noise", "SZUM", mode) { mode = it }
                ModeChip("tone", "TON 17,5 kHz", mode) { mode = it }
            }
            Text(modeDesc(mode), color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))

            // Glosnosc
            Text("Głośność: $volPct%", color = onBackground, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            // `toInt` truncates the slider value, so 69.9 becomes 69.
            Slider(value = volPct.toFloat(), onValueChange = { volPct = it.toInt() },
                valueRange = 0f..100f, enabled = !active)

            // Czas sesji z auto-stopem
            Text("Czas sesji (auto-stop): $sessionMin min", color = onBackground, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
            // The session length ranges from 1 minute up to JammerPolicy's hard cap and starts at
            // its default; fractions are truncated as for volume.
            Slider(value = sessionMin.toFloat(), onValueChange = { sessionMin = it.toInt() },
                valueRange = 1f..JammerPolicy.HARD_SESSION_MIN.toFloat(), enabled = !active)

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The external-speaker flag feeds both the zone plan and `engine.start`.
                Checkbox(checked = ext, onCheckedChange = { ext = it }, enabled = !active)
                Text("Używam głośnika zewnętrznego (własny sprzęt, pasmo mowy)",
                    color = onBackground, fontSize = 11.sp)
            }

            // Plan strefowy + uczciwosc
            ZoneBlock(plan)
            (warnings + listOfNotNull(scanBlockMsg.takeIf { scanRunning }, note)).forEach {
                // Messages appear in this order: policy warnings, then the scan notice (only while
                // scanning), then the last start or auto-stop note if one is set.
                Text(it, color = warning, fontSize = 10.sp, lineHeight = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }

            Spacer(Modifier.height(8.dp))
            // When active, a click stops the engine and clears the note. When idle and not
            // blocked, it tries to start with the current settings. The `enabled` flag and the
            // `scanBlocked` check both guard a start during a scan.
            Button(
                onClick = {
                    if (active) { engine.stop(); active = false; note = null }
                    else if (!scanBlocked) {
                        // `start` reports success as a Boolean. On false, `active` stays false and
                        // an explanatory note is shown instead.
                        val started = engine.start(mode, vol, sessionMin, ext)
                        if (started) { active = true; note = null }
                        else note = "Start nieudany — brak dostępnego wyjścia audio."
                    }
                },
                enabled = !scanBlocked || active,   // STOP zawsze klikalny; START blokowany podczas skanu
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (active) danger else cyan,
                    contentColor = if (active) Color.White else graphite),
                modifier = Modifier.fillMaxWidth()) {
                // Both the label and the colours are driven by the local `active` flag, not by
                // `engine.active`.
                Text(if (active) "ZATRZYMAJ (STOP)" else "URUCHOM MASKĘ", fontWeight = FontWeight.Bold)
            }
            Text("Do użytku wyłącznie na własnej nieruchomości. Zagłuszanie radiowe jest nielegalne — " +
                    "moduł gra wyłącznie dźwięk.", color = muted, fontSize = 9.sp, lineHeight = 12.sp,
                modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun RowScope.ModeChip(value: String, label: String, selected: String, onSelect: (String) -> Unit) {
    // Selection is plain string equality against the current mode. `weight(1f)` gives each of the
    // three chips an equal share of the row.
    val sel = selected == value
    Button(onClick = { onSelect(value) },
        colors = ButtonDefaults.buttonColors(
            containerColor = if (sel) cyan else graphite,
            contentColor = if (sel) graphite else muted),
        modifier = Modifier.weight(1f)) {
        Text(label, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Any mode other than "noise" or "tone", including "mask", gets the band-limited speech
 * description.
 */
private fun modeDesc(mode: String) = when (mode) {
    "noise" -> "Biały szum — szerokie, mniej selektywne maskowanie."
    "tone" -> "Ultradźwięki — test sprzętu; NIE maskuje mowy (strefa 3 m nieosiągalna)."
    else -> "Szum pasmowy 300–3400 Hz — maskuje rozmowę skuteczniej niż biały szum."
}

@Composable
private fun ZoneBlock(plan: JammerPolicy.ZonePlan) {
    // Padding is applied before the background and again after it, giving a 10 dp margin outside
    // the dark box and 10 dp of space inside it.
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)
        .background(graphite, RoundedCornerShape(10.dp)).padding(10.dp)) {
        Text("Strefa maskowania: " + if (plan.reachable3m) "3 m warunkowo osiągalne"
            else "3 m NIEosiągalne dla pojedynczego telefonu — uczciwie",
            color = if (plan.reachable3m) success else warning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        plan.tiers.forEach { t ->
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                // `Locale.US` fixes the decimal point, so a radius of 2.5 shows as "2.5 m" on
                // every device. Reachable tiers are shown in the success colour and the others in
                // the warning colour.
                Text(String.format(Locale.US, "%.1f m", t.radiusM), color = if (t.reachable) success else warning,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(44.dp))
                Text(t.note, color = muted, fontSize = 10.sp, lineHeight = 13.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Guidance sits in a fixed 90 dp box that scrolls, so a long list cannot stretch the card.
        Column(modifier = Modifier.height(90.dp).verticalScroll(rememberScrollState())) {
            plan.guidance.forEach {
                Text("• $it", color = muted, fontSize = 10.sp, lineHeight = 13.sp,
                    modifier = Modifier.padding(bottom = 3.dp))
            }
        }
    }
}
