/*
 * Rates sensor data quality, and label gives each state its Polish user-facing text; UNKNOWN marks
 * a sensor that gave no rating.
 */
package com.syvalin.analyzer.engine

enum class DataQuality { UNKNOWN, GOOD, DEGRADED, INVALID, STALE }

val DataQuality.label: String get() = when (this) {
    DataQuality.GOOD -> "jakość dobra"
    DataQuality.DEGRADED -> "jakość obniżona"
    DataQuality.INVALID -> "jakość nieprawidłowa"
    DataQuality.STALE -> "dane przeterminowane"
    DataQuality.UNKNOWN -> "jakość nieznana (czujnik nie podał oceny)"
}
