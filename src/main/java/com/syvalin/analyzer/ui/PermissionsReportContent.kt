/*
 * Lists one row per permission result from the report, in list order, then a fixed row that
 * explains Wi-Fi and Bluetooth scanning.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PermissionsReportContent(
    private val report: MutableState<DiagnosticsData>,
) {
    @Composable
    operator fun invoke(reportSection: ColumnScope) {
        reportSection.apply {
            // An empty permissions list produces no rows here, but the fixed row below still
            // appears.
            report.value.permissions.forEach { line -> ReportRow(line.label, line.result) }
            // Static text saying both scans depend on the location permission; it does not read
            // the report.
            ReportRow(
                "Wi-Fi i Bluetooth",
                "Nie mają osobnej zgody w systemie. Oba skany wymagają zgody na lokalizację (tak działa Android). Bez niej lista sieci i urządzeń Bluetooth pozostaje pusta."
            )
        }
    }
}
