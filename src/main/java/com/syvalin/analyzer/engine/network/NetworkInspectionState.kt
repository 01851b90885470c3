/*
 * Immutable snapshot of one inspection for display: its stage, countdown, observed services, and
 * which types started or failed, with a message for each failure. The defaults describe the state
 * before Wi-Fi is connected.
 */
package com.syvalin.analyzer.engine.network

data class NetworkInspectionState(
    val stage: NetworkInspectionStage = NetworkInspectionStage.NEED_WIFI,
    val remainingSeconds: Int = 30,
    val services: List<NetworkServiceObservation> = emptyList(),
    val startedTypes: Set<String> = emptySet(),
    val failedTypes: Map<String, String> = emptyMap(),
    val detail: String = "Najpierw połącz telefon z siecią Wi-Fi.",
    val networkLabel: String = "Brak aktywnego połączenia Wi-Fi",
    val truncated: Boolean = false,
    val networkRevision: Long = 0,
)
