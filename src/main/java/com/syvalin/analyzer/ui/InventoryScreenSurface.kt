/*
 * Builds the inventory screen as one full-screen scrolling list on a graphite background, from
 * counts, capabilities and callbacks that the caller supplies; nothing here holds state. Items
 * appear top to bottom in the order they are declared, and the calibration and missing-environment
 * cards are added only in their cases.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Capabilities
import com.syvalin.analyzer.ui.theme.graphite

/**
 * The inventory-screen surface: summary counts, calibration card, one row per
 * capability, absent environment sensors (if any) and the footer actions.
 */
@Composable
internal fun InventoryScreenSurface(
    declared: Int,
    limited: Int,
    missing: Int,
    onContinue: () -> Unit,
    calibration: Calibration.Profile?,
    onCalibration: (() -> Unit)?,
    caps: List<Capabilities.Capability>,
    absentEnvironment: List<Capabilities.EnvSensorId>,
    onReport: () -> Unit,
    onSettings: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = graphite) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { HonestyBanner() }
            item { SummaryBar(declared, limited, missing) }
            item { InventoryContinueRow(onContinue = onContinue) }
            // Shown whenever a calibration handler is given.
            if (onCalibration != null) {
                // A null profile still shows the card, with a null reference name and adjusted
                // false; adjusted is true only when a profile exists and its anyReference is true.
                item { CalibrateProbePointsCard(referenceName = calibration?.referenceName(), adjusted = calibration?.anyReference == true, onClick = onCalibration) }
            }
            // Each capability id must be unique within caps, because LazyColumn rejects duplicate
            // keys; the keys let each row keep its state when the list reorders.
            items(caps.size, key = { caps[it].id }) { index -> CapabilityRow(c = caps[index]) }
            // An empty list adds no card at all.
            if (absentEnvironment.isNotEmpty()) {
                item { MissingEnvironmentCard(absentEnvironment) }
            }
            item { MethodologyFootStrip() }
            // onContinue is passed here and to the continue row above, so both call the same
            // callback.
            item { InventoryFooter(onReport = onReport, onSettings = onSettings, onContinue = onContinue) }
        }
    }
}
