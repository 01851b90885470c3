/*
 * Decides which readings and radio devices belong to a scan track identified by torId, and builds
 * the report title. A null torId disables filtering, so every reading and device passes and the
 * system Wi‑Fi snapshot is included. The environment track gathers several motion and ambient
 * sensor ids, while radio tracks match devices by transport.
 */
package com.syvalin.analyzer.engine

/**
 * Mapowanie ekranu „Skan” na dane do diagnostyki i raportu.
 */
object ScanScope {

    private val ENVIRONMENT_CHILD_IDS = setOf(
        "environment", "accel", "gyro", "light", "proximity", "baro", "thermo",
    )

    /**
     * Any torId other than environment matches only a reading whose sensor id is identical.
     */
    fun readingBelongs(torId: String, sensorId: String): Boolean = when (torId) {
        "environment" -> sensorId in ENVIRONMENT_CHILD_IDS
        else -> sensorId == torId
    }

    /**
     * Tracks other than ble, wifi and bt_classic never include any devices.
     */
    fun deviceBelongs(torId: String, transport: RadioTransport): Boolean = when (torId) {
        "ble" -> transport == RadioTransport.BLE
        "wifi" -> transport == RadioTransport.WIFI
        "bt_classic" -> transport == RadioTransport.CLASSIC
        else -> false
    }

    fun includeSystemWifiSnapshot(torId: String?): Boolean =
        torId == null || torId == "wifi"

    fun filterReadings(
        torId: String?,
        readings: Map<String, SensorReading>,
    ): Map<String, SensorReading> {
        if (torId == null) return readings
        return readings.filterKeys { readingBelongs(torId, it) }
    }

    fun filterReadingList(
        torId: String?,
        readings: List<SensorReading>,
    ): List<SensorReading> {
        if (torId == null) return readings
        return readings.filter { readingBelongs(torId, it.sensorId) }
    }

    fun filterDevices(
        torId: String?,
        devices: List<ObservedDevice>,
    ): List<ObservedDevice> {
        if (torId == null) return devices
        return devices.filter { deviceBelongs(torId, it.observation.transport) }
    }

    /** Tytuł nagłówka raportu. */
    fun title(torId: String?, torLabel: String?): String {
        if (torId == null) {
            return "Raport diagnostyczny"
        }
        // A null or blank label falls back to the raw torId, giving for example "Raport toru:
        // wifi".
        val name = torLabel?.takeIf { it.isNotBlank() } ?: torId
        return "Raport toru: $name"
    }
}
