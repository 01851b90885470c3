/*
 * Shows the sensitivity settings: picking a measurement profile, a gain slider for each tunable
 * module and, when a calibration callback is supplied, a card that reports the phone's calibration
 * status. The screen keeps local Compose state, the selected profile and a gain map, seeded from
 * Sensitivity when it first composes. Taps and slider moves update that state at once and are
 * written back through Sensitivity. Gains are saved only when a drag or tap ends, and reset writes
 * defaults and then refreshes both pieces of local state. ProfileCard and GainRow keep no state of
 * their own and report changes through callbacks.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.engine.calibration.CalibrationProfileStore
import com.syvalin.analyzer.engine.calibration.CalibrationState
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning
import java.util.Locale

/**
 * Settings → Czułość.
 *
 * Wybór profilu czułości + ręczny suwak wzmocnienia per-moduł.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    /** Otwiera ekran kalibracji profilu telefonu. */
    onCalibration: (() -> Unit)? = null,
) {
    // The same context is used for every Sensitivity and calibration read and write on this
    // screen, so all of them see one store.
    val context = LocalContext.current
    // remember has no keys, so the profile is read from storage only on first composition. After
    // that, the card click and the reset button are the only places that change it, and each keeps
    // this state in step with what they persist.
    var profile by remember { mutableStateOf(Sensitivity.profile(context)) }

    // Lokalna mapa odpowiedzi — aktualizuje UI natychmiast po drag, zapis
    // odkłada aż drag się skończy (onValueChangeFinished).
    val gains = remember {
        // A snapshot state map means writing one module's entry recomposes only the rows that read
        // that entry. It is filled once, with one entry per TUNABLE id, so every slider starts
        // from its stored gain.
        mutableStateMapOf<String, Float>().apply {
            for ((id, _) in Sensitivity.TUNABLE) {
                // The stored gain is converted to Float for the Slider, and setUserGain converts
                // it back to Double when saving.
                this[id] = Sensitivity.userGain(context, id).toFloat()
            }
        }
    }

    AnalyzerTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = graphite) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Czułość", modifier = Modifier.weight(1f),
                        color = onBackground, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onBack) { Text("Zamknij", color = cyan) }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // weight(1f) makes the list fill the height left under the header row, so only the
                // list scrolls while the title and close button stay in place.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        Text(
                            "Tu regulujesz, jak agresywnie aplikacja lapie sygnaly. " +
                                "Paranoja sluzy do testow na sucho, Spal do codziennego uzycia.",
                            color = muted, fontSize = 12.sp,
                        )
                    }
                    item {
                        // Kalibracja profilu telefonu (przed profilami pomiarowymi).
                        if (onCalibration != null) {
                            // Both stores are read while this item composes, without remember, so
                            // the card shows what the stores hold at that moment.
                            val cal = CalibrationProfileStore.load(context)
                            val legacyCal = Calibration.load(context)
                            // The profile counts as usable only if at least one channel is
                            // NOISE_PROFILED or RESPONSE_VERIFIED. A null profile or null channels
                            // map falls through the elvis to false, and an empty map gives false
                            // from any.
                            val usableProfile = cal?.channels?.values?.any {
                                it.state == CalibrationState.NOISE_PROFILED ||
                                    it.state == CalibrationState.RESPONSE_VERIFIED
                            } ?: false
                            // This covers the case where only the legacy calibration exists. For
                            // example, with cal null and legacyCal present, usableProfile is
                            // false, legacyOnly is true, and the card shows the repeat-calibration
                            // message in the warning tint.
                            val legacyOnly = !usableProfile && legacyCal != null
                            // There are three states but only two colours: the legacy-only case
                            // and the uncalibrated case both use the warning tint.
                            val tint = if (usableProfile) cyan else warning
                            // Padding comes last in the chain, so the tinted background and the
                            // click area both cover the padded region, not just the text.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(tint.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                                    .clickable { onCalibration() }
                                    .padding(12.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Column {
                                    Text(
                                        if (usableProfile) "PROFIL TELEFONU JEST GOTOWY"
                                        else if (legacyOnly) "STARY PROFIL — WYMAGA POWTÓRZENIA"
                                        else "TEN TELEFON NIE JEST SKALIBROWANY",
                                        color = tint, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                    )
                                    Spacer(modifier = Modifier.height(3.dp))
                                    Text(
                                        if (usableProfile) "Progi są liczone względem profilu tego egzemplarza. Dotknij, aby powtórzyć kalibrację."
                                        else if (legacyOnly) "Znaleziono profil starszej wersji bez pełnego profilu kanałów. Powtórz kalibrację, aby wynik był kompletny."
                                        else "Progi są nominalne. Dotknij, aby skalibrować telefon.",
                                        color = onBackground, fontSize = 12.sp,
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                        // The PROFIL header is outside the if, so it shows even when no
                        // calibration callback is given.
                        Text("PROFIL", color = muted, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    // There is one lazy item per enum entry, keyed by the entry name, so each card
                    // keeps its identity even if the order of the entries changes.
                    for (p in Sensitivity.Profile.entries) {
                        item(key = p.name) {
                            // The click sets the local state before saving, so the highlight moves
                            // right away. A card is shown as selected by equality with the profile
                            // state.
                            ProfileCard(
                                profile = p,
                                selected = profile == p,
                                onClick = {
                                    profile = p
                                    Sensitivity.setProfile(context, p)
                                },
                            )
                        }
                    }
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("CZUŁOŚĆ PRZEZ MODUŁ", color = muted, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    // The "gain_" prefix keeps these keys apart from the profile-name keys in the
                    // same LazyColumn, which needs every key to be unique.
                    for ((id, label) in Sensitivity.TUNABLE) {
                        item(key = "gain_" + id) {
                            // The 1f fallback matches the value that reset writes, and the map is
                            // seeded with every TUNABLE id. onValueChange updates only the map,
                            // and the store is written only when the gesture ends.
                            GainRow(
                                label = label,
                                gain = gains[id] ?: 1f,
                                onValueChange = { gains[id] = it },
                                onValueChangeFinished = {
                                    Sensitivity.setUserGain(context, id, it.toDouble())
                                },
                            )
                        }
                    }
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    item {
                        // Reset saves the defaults first and then reads the profile back from the
                        // store. The gains are set straight to 1f without a read, so the sliders
                        // show 1 after a reset.
                        TextButton(onClick = {
                            Sensitivity.reset(context)
                            profile = Sensitivity.profile(context)
                            for ((id, _) in Sensitivity.TUNABLE) gains[id] = 1f
                        }) {
                            Text("Przywróć domyślne", color = onBackground)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The selected flag alone drives the container tint, the indicator dot and the label colour. The
 * click is handled on the whole card.
 */
@Composable
private fun ProfileCard(
    profile: Sensitivity.Profile,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) cyan.copy(alpha = 0.14f) else surfaceHigh,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A 14dp box with a 7dp corner radius draws as a circle. The second background paints
            // over the first with the same shape, so the dot is solid cyan when selected and a 35%
            // muted grey when not.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(
                        color = if (selected) cyan else Color.Transparent,
                        shape = RoundedCornerShape(7.dp),
                    )
                    .background(
                        color = if (selected) cyan else muted.copy(alpha = 0.35f),
                        shape = RoundedCornerShape(7.dp),
                    ),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(profile.label, color = if (selected) cyan else onBackground,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(2.dp))
                Text(profile.description, color = muted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows one module's label, its current multiplier and a slider bounded by
 * Sensitivity.MIN_GAIN..MAX_GAIN.
 */
@Composable
private fun GainRow(
    label: String,
    gain: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (Float) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f), color = onBackground, fontSize = 13.sp)
            // Locale.US keeps a dot as the decimal separator, so 1.5 shows as "×1.50". The
            // highlight is a strict comparison, so 1.05 stays muted and 1.06 turns cyan.
            Text(
                "×%.2f".format(Locale.US, gain),
                color = if (gain > 1.05f) cyan else muted,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // A tap or the end of a drag finishes before the row recomposes with the new gain, so the
        // finish callback gets the slider's last value.
        var latest by remember(gain) { mutableStateOf(gain) }
        // The Slider is controlled: it shows the gain from its caller and only reports moves.
        // Because latest is remembered with gain as the key, it resets to the incoming value each
        // time the caller passes a new gain.
        Slider(
            value = gain,
            onValueChange = { latest = it; onValueChange(it) },
            valueRange = Sensitivity.MIN_GAIN.toFloat()..Sensitivity.MAX_GAIN.toFloat(),
            onValueChangeFinished = { onValueChangeFinished(latest) },
            colors = SliderDefaults.colors(
                thumbColor = cyan,
                activeTrackColor = cyan,
                inactiveTrackColor = muted.copy(alpha = 0.3f),
            ),
        )
    }
}
