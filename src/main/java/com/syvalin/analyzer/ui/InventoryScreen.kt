package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Capabilities
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning

/**
 * Honest inventory of every channel this device can measure. Every channel gets
 * the same neutral description, and a channel absent from this unit says so
 * plainly. Absence is a fact about the hardware — it is framed as a gap, never
 * as a fault, alarm or "danger" (see [Capabilities]).
 */
@Composable
fun InventoryScreen(
    onContinue: () -> Unit,
    onSettings: () -> Unit,
    onCalibrate: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    onReport: () -> Unit = {},
) {
    val context = LocalContext.current
    // USB serial, the external EMF probe and the NLJD RF probe are left out of
    // this phone's basic inventory.
    val capabilities = remember(context) {
        // Keyed on context, so probing runs once per context rather than on every recomposition.
        // Filtering here keeps the three excluded ids out of both the rows and the summary counts.
        Capabilities.probe(context)
            .filter { it.id != "usb" && it.id != "emfprobe" && it.id != "nljd" }
    }
    // These counts are not remembered and are recomputed on each recomposition, but only from the
    // already-remembered list.
    val missing = Capabilities.missingCount(capabilities)
    val limited = Capabilities.limitedCount(capabilities)
    // Derived rather than counted, so every channel that is neither missing nor limited counts as
    // full. With 9 channels, 2 missing and 1 limited, this gives 6. All three counts come from the
    // filtered list, so the excluded ids never enter the tally.
    val full = capabilities.size - missing - limited
    // Loaded once per context, so calibration saved later is not re-read while this composition
    // and context stay the same.
    val profile = remember(context) { Calibration.load(context) }
    val missingEnvironment = remember(context) { Capabilities.missingEnvironmentSensors(context) }

    AnalyzerTheme {
        InventoryScreenSurface(
            full, limited, missing, onContinue, profile, onCalibrate, capabilities, missingEnvironment,
            onReport, onSettings,
        )
    }
}

/** What this screen is and is not: a description of the hardware, not a test result. */
@Composable
internal fun HonestyBanner() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Co ten telefon naprawdę mierzy",
            style = MaterialTheme.typography.titleLarge,
            color = onBackground,
        )
        Text(
            "Pełne wyjaśnienie każdego kanału — po polsku i po angielsku — jest w menu pod kartą „Co to jest”. Szczegóły techniczne każdego czujnika: w Ustawieniach → „Moje czujniki”. " +
                "Brak danego czujnika to cecha tego egzemplarza, nie uszkodzenie ani ograniczenie aplikacji.",
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
        )
    }
}

@Composable
internal fun InventoryContinueRow(onContinue: () -> Unit) {
    Button(
        onClick = onContinue,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) { Text("Kontynuuj to urządzenie") }
}

/**
 * The calibration call-to-action. A profile with no reference still renders the card; it only
 * changes what the card shows.
 */
@Composable
internal fun CalibrateProbePointsCard(referenceName: String?, adjusted: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Kalibracja tego telefonu", style = MaterialTheme.typography.titleMedium, color = onBackground)
            Text(
                if (adjusted) "Profil tła zapisany: $referenceName" else "Brak profilu tła — detektory używają progów nominalnych.",
                style = MaterialTheme.typography.bodyMedium,
                color = if (adjusted) cyan else muted,
            )
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (adjusted) "Skalibruj ponownie" else "Skalibruj ten telefon") }
        }
    }
}

@Composable
internal fun MethodologyFootStrip() {
    Text(
        "Urządzenie informacyjne — nie ostrzega o zagrożeniu i nie gwarantuje pełnego pokrycia. " +
            "Opis możliwości sprzętu, nie wynik badania. Wyłącznie do transmisji: odbiór tu jest zawsze wyłączony.",
        style = MaterialTheme.typography.bodyMedium,
        color = muted,
    )
}

@Composable
internal fun InventoryFooter(onReport: () -> Unit, onSettings: () -> Unit, onContinue: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(
            onClick = onReport,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) { Text("Raport") }

        OutlinedButton(
            onClick = onSettings,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) { Text("Ustawienia") }

        InventoryContinueRow(onContinue)
    }
}

/**
 * At-a-glance tally — how many channels this unit measures in full, how many
 * in a reduced range, and how many simply aren't present (a hardware property
 * of this particular phone, not a fault). No alarm or severity styling at any point.
 */
@Composable
internal fun SummaryBar(full: Int, limited: Int, missing: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // This sum always equals capabilities.size, because full is derived from the other
            // two.
            Text(
                "Sprzęt tego telefonu · ${full + limited + missing} kanałów",
                style = MaterialTheme.typography.titleMedium,
                color = onBackground,
            )
            Text("$full mierzy w pełnym zakresie", style = MaterialTheme.typography.bodyLarge, color = cyan)
            Text("$limited mierzy w ograniczonym zakresie", style = MaterialTheme.typography.bodyLarge, color = cyan)
            Text("$missing bez czujnika w tym egzemplarzu", style = MaterialTheme.typography.bodyLarge, color = muted)
            Text(
                "To opis możliwości sprzętu, nie wynik badania.",
                style = MaterialTheme.typography.bodyMedium, color = muted,
            )
        }
    }
}

/** The (rare) environment-only case: channels this phone simply lacks the sensor for. */
@Composable
internal fun MissingEnvironmentCard(missing: List<Capabilities.EnvSensorId>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Tory nieobecne w tym egzemplarzu",
                style = MaterialTheme.typography.titleMedium,
                color = onBackground,
            )
            Text(
                "To nie usterka aplikacji — tego czujnika po prostu nie ma w tym telefonie. " +
                    "Pozostałe tory działają normalnie.",
                style = MaterialTheme.typography.bodyMedium, color = muted,
            )
            missing.forEach { env ->
                Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "${Capabilities.labelFor(env.sensorId)} — brak",
                        style = MaterialTheme.typography.bodyLarge,
                        color = warning,
                    )
                    Text(
                        Capabilities.missingReason(env.sensorId),
                        style = MaterialTheme.typography.bodyMedium, color = muted,
                    )
                    val sub = Capabilities.substituteFor(env.sensorId)
                    // The substitute line appears only when a real substitute exists. NONE shows
                    // nothing rather than an empty label.
                    if (sub != Capabilities.Substitute.NONE) {
                        Text(
                            "Zamiennik: ${Capabilities.substituteLabel(sub)}",
                            style = MaterialTheme.typography.bodyMedium, color = cyan,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One channel's neutral inventory row: WHAT it measures in one plain line, with
 * the full probed details behind a disclosure. Whether it is present on this
 * unit is a quiet "yes/no", and absence is a fact about the hardware (never
 * coloured as a fault or alarm).
 */
@Composable
internal fun CapabilityRow(c: Capabilities.Capability) {
    // Quiet facts, not verdicts: a calm log cyan for a measuring channel, a
    // neutral muted tone for an absent one. Never warning/danger styling.
    val status = when (c.status) {
        // OK and LIMITED share the same colour on purpose. The distinction between them is carried
        // only by the label text below.
        Capabilities.CapStatus.OK -> cyan
        Capabilities.CapStatus.LIMITED -> cyan
        Capabilities.CapStatus.MISSING -> muted
    }
    // Both status mappings are when-expressions with no else branch, so a new status will not
    // compile until each one handles it.
    val label = when (c.status) {
        Capabilities.CapStatus.OK -> "Mierzy na tym telefonie"
        Capabilities.CapStatus.LIMITED -> "Mierzy w ograniczonym zakresie"
        Capabilities.CapStatus.MISSING -> "Bez tego czujnika w tym egzemplarzu"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(c.label, style = MaterialTheme.typography.titleMedium, color = onBackground)
            Text(label, style = MaterialTheme.typography.bodyMedium, color = status)
            Text(c.measures, style = MaterialTheme.typography.bodyLarge, color = onBackground)
            // The channel label is repeated in the title so each disclosure stays identifiable
            // when it is expanded on its own.
            ResultDetails(title = "Szczegóły i granice: ${c.label}") {
                CapabilityDetails(c)
            }
        }
    }
}

/** The full probed details of one channel, and what it does not capture. */
@Composable
private fun CapabilityDetails(c: Capabilities.Capability) {
    Text(c.detail, style = MaterialTheme.typography.bodyMedium, color = muted)
    c.blind?.let { Text("Czego nie obejmuje: $it", style = MaterialTheme.typography.bodyMedium, color = muted) }
}
