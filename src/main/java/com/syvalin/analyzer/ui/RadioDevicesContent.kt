/*
 * Lays out the radio-devices screen from state holders passed in by the caller. Content reads each
 * State's value during composition, so changes to devices, registry, overflow or the identifiers
 * toggle recompose the list. running and scanStartedAtMs are plain values fixed for each instance.
 * The screen is a weighted LazyColumn: header, status, optional empty and overflow notices, ranked
 * device cards, license notice and footer. An active-scan footer sits under the list only while a
 * scan runs.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.BluetoothRegistry
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.SignalRankingComparator
import com.syvalin.analyzer.ui.theme.muted

/**
 * Treść ekranu urządzeń radiowych: lista urządzeń w kolumnie
 * oraz stopka aktywnego skanu, gdy skan trwa.
 */
internal class RadioDevicesContent(
    private val onBack: () -> Unit,
    private val devices: androidx.compose.runtime.State<List<ObservedDevice>>,
    private val registry: androidx.compose.runtime.State<BluetoothRegistry?>,
    private val running: Boolean,
    private val scanStartedAtMs: Long?,
    private val overflow: androidx.compose.runtime.State<Boolean>,
    private val onStop: () -> Unit,
    private val showLicense: androidx.compose.runtime.MutableState<Boolean>,
    private val registryFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val identifiers: androidx.compose.runtime.MutableState<Boolean>,
    private val nowNanos: androidx.compose.runtime.MutableLongState
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the list only the height left over in the Column. The
                    // ActiveScanFooter below it therefore stays on screen and is not pushed off by
                    // a long list.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        item {
                            RadioDevicesHeader(
                                onBack = onBack,
                                running = running,
                                devices = devices,
                                registry = registry,
                                showLicense = showLicense,
                                registryFailed = registryFailed,
                                identifiers = identifiers,
                            )
                        }
                        item {
                            RadioDevicesStatus(running, scanStartedAtMs, devices)
                        }
                        // With no devices the header, status, license notice and footer still
                        // render, and this notice is added as one more item.
                        if (devices.value.isEmpty()) {
                            item { RadioDevicesEmptyNotice(running) }
                        }
                        // The overflow notice goes above the cards, so it is visible without
                        // scrolling past the whole list.
                        if (overflow.value) {
                            item { RadioDevicesOverflowNotice() }
                        }
                        // A sorted copy is made on each composition, and the state list itself is
                        // not reordered. Keying by observation.key keeps each card's identity when
                        // the ranking shifts; LazyColumn requires these keys to be unique.
                        itemsIndexed(
                            devices.value.sortedWith(SignalRankingComparator()),
                            key = { _, item -> item.observation.key },
                        // visibleAlias numbers cards from 1.
                        ) { index, item -> DeviceCard(item, identifiers.value, running, nowNanos.longValue, registry.value, index + 1) }
                        item { RadioDevicesLicenseNotice() }
                        item { RadioDevicesFooter(running) }
                    }
                    // This footer is outside the LazyColumn, so it does not scroll with the cards.
                    if (running) {
                        ActiveScanFooter(scanStartedAtMs, onStop)
                    }
        }
    }
}

/**
 * Static text; fontSize 12.sp and muted colour match the other secondary notes on this screen.
 */
@Composable
internal fun RadioDevicesLicenseNotice() {
    Text(
        "Producent i usługi są odczytywane z bundlowanej bazy identyfikatorów Bluetooth SIG; jej źródło i licencja są pod przyciskiem na górze ekranu.",
        color = muted,
        fontSize = 12.sp,
    )
}

/**
 * The wording depends only on running: a live, refreshing list versus the saved record of the last
 * session.
 */
@Composable
internal fun RadioDevicesFooter(running: Boolean) {
    Text(
        if (running) "Lista odświeża się w trakcie skanu." else "Lista pokazuje zapis ostatniej sesji.",
        color = muted,
        fontSize = 12.sp,
    )
}
