/*
 * Shows the list of radio devices seen in a scan session. RadioDevicesScreen collects the device
 * list and the memory-limit flag from a Collector and loads the Bluetooth registry on the IO
 * dispatcher. While a scan runs, it refreshes a shared nanosecond clock once per second. It passes
 * all of these state holders to RadioDevicesContent. The header, status, notice and card
 * composables below read the same holders or their current values. The registry state stays null
 * until loading succeeds, so every registry-dependent text must accept a missing registry.
 */
package com.syvalin.analyzer.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.BluetoothRegistry
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DetectionPriority
import com.syvalin.analyzer.engine.DetectionPriorityPolicy
import com.syvalin.analyzer.engine.DeviceIdentity
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.RadioTransport
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.SignalMeterPolicy
import com.syvalin.analyzer.engine.WifiRelation
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.danger
import com.syvalin.analyzer.ui.theme.graphite
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns the radar sweep position as a fraction of one cycle, read from the system clock at each
 * call rather than from any state. This means it only moves when the caller recomposes.
 */
internal fun sweepPhase(startedAtMs: Long?): Float {
    // With no known start time, the sweep stays at the end of its cycle.
    if (startedAtMs == null) return 1f
    val remaining = ScanSession.remainingMs(startedAtMs, SystemClock.elapsedRealtime())
    // Elapsed session time folded into a 3.2 s sweep cycle.
    val phase = (ScanSession.DURATION_MS - remaining) % 3_200L
    // Worked example: if DURATION_MS minus remaining is 5000, then 5000 % 3200 = 1800, and 1800 /
    // 3200 = 0.5625.
    return phase / 3_200f
}


/**
 * Owns the screen-level state: the collected flows, the identifier switch, the licence dialog
 * flag, the registry load result and the ticking clock. It passes these holders, not their values,
 * so that children read them where they are used.
 */
@Composable
fun RadioDevicesScreen(
    collector: Collector,
    onBack: () -> Unit,
    running: Boolean = false,
    scanStartedAtMs: Long? = null,
    onStop: () -> Unit = {},
) {
    val devices = collector.devices.collectAsState()
    val overflow = collector.deviceLimitReached.collectAsState()
    // Identifiers start hidden. Name and hardware address appear only after the user turns on the
    // switch in the header.
    val sensitive = remember { mutableStateOf(false) }
    val registryContext = LocalContext.current
    var registryLicense by remember { mutableStateOf("") }
    val showLicense = remember { mutableStateOf(false) }
    val registryLoadFailed = remember { mutableStateOf(false) }
    // The registry starts as null and is keyed on the context, so a new context reloads it.
    // Loading runs on the IO dispatcher to keep file reading off the main thread.
    val registry = produceState<BluetoothRegistry?>(null, registryContext) {
        val result = withContext(Dispatchers.IO) { loadRegistryResult(registryContext) }
        // The failure flag is set on every load. A failed load leaves the registry null, so the
        // header then shows both notices.
        registryLoadFailed.value = result.isFailure
        result.getOrNull()?.let { (loadedRegistry, license) ->
            registryLicense = license
            // The licence text is stored before the registry is published. Once the registry is
            // non-null, the licence dialog already has its text.
            value = loadedRegistry
        }
    }
    // This is shared "now" for card ages and freshness, measured with elapsedRealtimeNanos so that
    // it is on the same clock as the observation timestamps compared against it.
    val nowNanos = remember { mutableLongStateOf(SystemClock.elapsedRealtimeNanos()) }
    // The effect restarts whenever running changes. The immediate update gives a fresh time both
    // when a scan starts and when it stops; after a stop, the loop does not run and the clock
    // stays frozen.
    LaunchedEffect(running) {
        nowNanos.longValue = SystemClock.elapsedRealtimeNanos()
        // Repaints update the clock and age labels, but the RSSI meter itself
        // accepts only actual observations — not this synthetic timer.
        while (running) {
            delay(1_000)
            nowNanos.longValue = SystemClock.elapsedRealtimeNanos()
        }
    }
    AnalyzerTheme {
        // Both the dismiss action and the close button clear the same flag that the header's
        // licence buttons set.
        if (showLicense.value) {
            AlertDialog(
                onDismissRequest = { showLicense.value = false },
                confirmButton = { TextButton({ showLicense.value = false }) { Text("Zamknij") } },
                title = { Text("Licencja bazy Bluetooth SIG") },
                text = { Text(registryLicense, fontSize = 13.sp) },
            )
        }
        // RadioDevicesContent receives every state holder in a fixed positional order. Reordering
        // these arguments would silently swap holders of the same type.
        Surface(Modifier.fillMaxSize(), color = graphite) {
            RadioDevicesContent(
                onBack, devices, registry, running, scanStartedAtMs, overflow, onStop,
                showLicense, registryLoadFailed, sensitive, nowNanos,
            ).Content()
        }
    }
}

/**
 * Back, title, the switch that shows name and hardware address, and the notices about the
 * bundled Bluetooth SIG data with the button that opens its licence.
 */
@Composable
internal fun RadioDevicesHeader(
    onBack: () -> Unit,
    running: Boolean,
    devices: State<List<ObservedDevice>>,
    registry: State<BluetoothRegistry?>,
    showLicense: MutableState<Boolean>,
    registryFailed: MutableState<Boolean>,
    identifiers: MutableState<Boolean>,
) {
    // The switch value is read once, so the label, its colour, its accessibility text and the
    // warning below all agree in one composition.
    val sensitive = identifiers.value
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onBack) { Text("Wróć") }
                Text("Urządzenia radiowe", color = onBackground, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Switch(sensitive, { identifiers.value = it })
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Pokaż nazwę i adres sprzętowy",
                        Modifier.semantics {
                            // Screen readers hear whether identifiers are visible, because the
                            // label text itself does not change with the switch.
                            contentDescription = if (sensitive) {
                                "Nazwa i adres sprzętowy są widoczne."
                            } else {
                                "Nazwa i adres sprzętowy są ukryte."
                            }
                        },
                        if (sensitive) danger else onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    if (sensitive) "Identyfikatory są jawne. Udostępniaj zdjęcie wyłącznie po ich redakcji."
                    else "Aby uniknąć Wi-Fi AP randomizowanego Bluetooth, domyślnie pokazywany jest stabilny alias, a nie nazwa.",
                    color = muted,
                    fontSize = 13.sp,
                )
                // A null registry also covers the time while loading is still running, so the
                // first notice appears briefly even on success. After a failed load, both notices
                // are listed.
                val notices = buildList {
                    if (registry.value == null) {
                        add("Rejestr Bluetooth SIG nie jest aktywny — wyświetlane są wyłącznie surowe identyfikatory.")
                    }
                    if (registryFailed.value) {
                        add("Nie udało się wczytać bundlowanych danych — wyświetlane są wyłącznie surowe identyfikatory.")
                    }
                }
                // With no notices (registry loaded, no failure), only the plain source-and-licence
                // button is shown.
                if (notices.isEmpty()) {
                    TextButton({ showLicense.value = true }, Modifier.fillMaxWidth()) {
                        Text("Źródło danych i licencja bazy Bluetooth SIG")
                    }
                } else {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .semantics(mergeDescendants = true) {
                                // Merging descendants makes the notices and the button read as one
                                // accessibility node, with the notices joined into a single
                                // description.
                                contentDescription = "Uwagi danych: " + notices.joinToString()
                            }
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Notices are shown in warning colour while the registry is missing, and
                        // muted when a failure flag exists alongside a loaded registry.
                        notices.forEach { notice ->
                            Text(notice, color = if (registry.value == null) warning else muted, fontSize = 12.sp)
                        }
                        // The licence button stays reachable in the notice state. Its label
                        // depends only on whether a registry is present, not on the failure flag.
                        TextButton({ showLicense.value = true }, Modifier.fillMaxWidth()) {
                            Text(if (registry.value == null) "Licencja bundlowanej bazy Bluetooth SIG" else "Licencja bazy")
                        }
                    }
                }
    }
}

/**
 * Session time while scanning, the radar of the devices seen, and how the list is ordered.
 */
@Composable
internal fun RadioDevicesStatus(running: Boolean, scanStartedAtMs: Long?, devices: State<List<ObservedDevice>>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The remaining time is read from the system clock when this composes, so the
                // label advances only as often as the caller recomposes.
                if (running && scanStartedAtMs != null) {
                    val remaining = ScanSession.remainingMs(scanStartedAtMs, SystemClock.elapsedRealtime())
                    Text(
                        text = "Czas sesji: ${ScanSession.remainingLabel(remaining)}",
                        color = cyan,
                        fontSize = 16.sp,
                    )
                }
                if (devices.value.isNotEmpty()) {
                    // The radar is drawn only when at least one device exists. Without a start
                    // time, sweepPhase returns 1f, so a stopped session shows a fixed sweep.
                    RadarView(radarMarks(devices.value), sweepPhase(scanStartedAtMs), Modifier.fillMaxWidth().height(200.dp))
                }
                Text("Najmocniejszy sygnał pierwszy. Typ i deklarowana usługa nie oznaczają urządzenia domowego.", color = muted, fontSize = 13.sp)
    }
}

/**
 * The wording depends only on whether a scan is running. The caller decides when the list counts
 * as empty.
 */
@Composable
internal fun RadioDevicesEmptyNotice(running: Boolean) {
                    Text(
                        if (running) "Skanowanie trwa. Jeszcze brak spełniających bezpieczne progi obserwacji."
                        else "Brak urządzeń. Uruchom skanowanie w sesji statycznej i pozostań blisko obserwowanego obszaru.",
                        color = muted,
                        fontSize = 15.sp,
                    )
}

/**
 * This is a fixed warning for when the collector has hit its device limit, shown by whichever
 * caller reads deviceLimitReached.
 */
@Composable
internal fun RadioDevicesOverflowNotice() {
                    Text(
                        "Obserwowane urządzenia przekroczyły limit pamięci. Nowe adresy nie są dopisywane.",
                        color = warning,
                        fontSize = 14.sp,
                    )
}

/**
 * Renders one device from its latest observation. Freshness and ages use the shared nowNanos, so
 * cards stay in step with the screen clock. Position feeds the alias that is shown when
 * identifiers are hidden.
 */
@Composable
internal fun DeviceCard(
    device: ObservedDevice,
    identifiers: Boolean,
    running: Boolean,
    nowNanos: Long,
    registry: BluetoothRegistry?,
    position: Int,
) {
    val observation = device.observation
    // Keying on the observation key resets the expanded state when a different device occupies
    // this card.
    var detail by remember(observation.key) { mutableStateOf(false) }
    val hasFreshSignal = SignalMeterPolicy.freshRadio(
        observation = observation,
        nowNanos = nowNanos,
        active = running,
    )
    // nowNanos is refreshed only once per second, so an observation can be newer than it. For
    // example, if nowNanos is 10.0 s and the observation arrived at 10.4 s, the result is -0.4 s,
    // which is clamped to 0.
    val ageSeconds = ((nowNanos - observation.observedAtNanos) / 1_000_000_000L)
        .coerceAtLeast(0L)
    Card(colors = CardDefaults.cardColors(containerColor = surfaceHigh)) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(observation.transport.label, color = cyan, fontSize = 12.sp)
            // visibleAlias receives the switch value and the list position, so the
            // hidden-identifier alias can differ by position.
            Text(
                DeviceIdentity.visibleAlias(device, identifiers, position),
                color = onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            val priority = DetectionPriorityPolicy.of(observation)
            // Only alert priorities get a line. CRITICAL uses the danger colour and an urgent
            // hint; any other alert uses warning.
            if (priority.isAlert) {
                Text(
                    "${priority.label} · ${
                        if (priority == DetectionPriority.CRITICAL) "sprawdź teraz" else "zwróć uwagę"
                    }",
                    color = if (priority == DetectionPriority.CRITICAL) danger else warning,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // When no manufacturer text is available, the card shows a muted "not determined" line
            // instead of leaving the field empty.
            DeviceIdentity.manufacturerText(observation)?.let { manufacturer ->
                Text(
                    "${DeviceIdentity.manufacturerLabel(observation)}: $manufacturer",
                    color = onBackground,
                    fontSize = 14.sp,
                )
            } ?: Text("Producent/model: nie ustalono", color = muted)
            Text(
                when (observation.transport) {
                    // The Wi-Fi relation decides the LAN wording. Every transport other than WIFI
                    // is described as Bluetooth with no Wi-Fi relation.
                    RadioTransport.WIFI -> when (observation.wifiRelation) {
                        WifiRelation.CURRENT_AP -> "Podczas obserwacji: AP połączony z telefonem"
                        WifiRelation.OTHER_VISIBLE_AP -> "Inny AP w zasięgu; przynależność do LAN nieustalona"
                        WifiRelation.UNKNOWN -> "Przynależność do aktualnej sieci: nie ustalono"
                    }
                    else -> "Bluetooth w zasięgu; przynależność do Wi-Fi nieustalona"
                },
                color = onBackground,
                fontSize = 14.sp,
            )
            observation.categoryHint?.let {
                Text("$it", color = warning)
            }
            // The numeric RSSI line appears only when a reading exists, while the meter below is
            // still drawn with a null value.
            observation.rssiDbm?.let {
                Text("Sygnał $it dBm • ${device.observations} obserwacji", color = onBackground)
            }
            // The meter spans -100 to -30 dBm. Its label prefers "session record" whenever
            // scanning has stopped, even if the last reading would count as fresh. While running,
            // it shows fresh or historical with the clamped age.
            SignalMeter(
                value = observation.rssiDbm?.toDouble(),
                min = -100.0,
                max = -30.0,
                unit = "dBm",
                active = hasFreshSignal,
                stateLabel = if (!running) {
                    "zapis sesji"
                } else if (hasFreshSignal) {
                    "świeży odczyt • $ageSeconds s temu"
                } else {
                    "odczyt historyczny • $ageSeconds s temu"
                },
            )
            // A trend is shown only for fresh readings, so a stale history never reports a rising
            // or falling signal.
            if (hasFreshSignal) {
                val trendText = when (SignalMeterPolicy.radioTrend(device.signalHistory)) {
                    SignalMeterPolicy.Trend.RISING -> "↑ Sygnał rośnie w ostatnich odczytach"
                    SignalMeterPolicy.Trend.FALLING -> "↓ Sygnał maleje w ostatnich odczytach"
                    SignalMeterPolicy.Trend.STEADY -> "→ Sygnał względnie stabilny"
                    SignalMeterPolicy.Trend.INSUFFICIENT -> "Za mało odczytów do określenia trendu"
                }
                Text(trendText, color = cyan, fontSize = 14.sp)
            }
            Text(
                "Skala siły odbioru, nie odległości ani zagrożenia.",
                color = muted,
                fontSize = 12.sp,
            )
            // A line chart needs two points to form a segment, so shorter histories skip both the
            // chart and its caption.
            if (device.signalHistory.size >= 2) {
                SignalHistory(device.signalHistory)
            }
            // Name and address appear only when the switch is on. A blank name gets a "not shared
            // / hidden" placeholder rather than an empty field.
            if (identifiers) {
                Text(
                    "Nazwa: ${observation.name.ifBlank { "nie udostępniono / ukryta" }}",
                    color = onBackground,
                )
                Text("MAC: ${observation.address}", color = onBackground)
            }
            TextButton({ detail = !detail }) {
                Text(if (detail) "Ukryj szczegóły" else "Pokaż szczegóły")
            }
            // The detail age below reads the system clock directly instead of nowNanos, so it
            // reflects the moment this section composes.
            if (detail) {
                Text("Typ adresu: ${observation.addressType}", color = muted)
                observation.frequencyMhz?.let {
                    Text("Częstotliwość: $it MHz", color = muted)
                }
                if (observation.companies.isNotEmpty()) {
                    Text("Podstawa: Company Identifier z rozgłoszenia, nie OUI MAC.", color = muted)
                }
                // Each service UUID is looked up in the registry. With no registry or no entry,
                // the raw UUID is marked as unknown.
                if (observation.services.isNotEmpty()) {
                    Text(
                        "Deklarowane usługi: " + observation.services.joinToString { uuid ->
                            val name = registry?.service(uuid)
                            name?.let { "$it ($uuid)" } ?: "$uuid — nieznany wpis"
                        },
                        color = muted,
                    )
                }
                Text(
                    "Wiek ostatniej obserwacji przy otwarciu szczegółów: ${
                        ((android.os.SystemClock.elapsedRealtimeNanos() - observation.observedAtNanos) / 1_000_000_000L).coerceAtLeast(0L)
                    } s. RSSI nie jest odległością. Wpisy Wi-Fi dotyczą AP, nie listy jego klientów.",
                    color = muted,
                )
            }
        }
    }
}

/**
 * Draws the RSSI history as a polyline scaled to the canvas. Points are spaced evenly by index,
 * not by time.
 */
@Composable private fun SignalHistory(points: List<Int>) {
    Text(
        "Trend siły • kolejne ${points.size} odczyty, nie metry",
        color = muted,
        fontSize = 12.sp,
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .semantics {
                contentDescription = "Historia sygnału: od ${points.minOrNull()} do ${points.maxOrNull()} " +
                    "dBm"
            },
    ) {
        for (index in 1 until points.size) {
            // x spreads points from 0 to full width. y maps -100 dBm to the bottom and -30 dBm to
            // the top, clamping values outside that range. For example, -65 gives (35 / 70) = 0.5,
            // which is mid-height.
            fun p(i: Int) = Offset(
                i / (points.size - 1).toFloat() * size.width,
                size.height * (1f - (points[i] + 100).coerceIn(0, 70) / 70f),
            )
            // Each pass joins the previous point to the current one, so n points give n - 1
            // segments, and fewer than two points draw nothing.
            drawLine(cyan, p(index - 1), p(index), strokeWidth = 2.dp.toPx())
        }
    }
}
