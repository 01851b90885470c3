@file:JvmName("MeasurementEvidenceKt")

package com.syvalin.analyzer.engine

/**
 * Exhaustive when: a new DataQuality constant breaks compilation until labelled.
 */
val DataQuality.label: String get() = when (this) {
    DataQuality.GOOD -> "jakość dobra"
    DataQuality.DEGRADED -> "jakość obniżona"
    DataQuality.INVALID -> "jakość nieprawidłowa"
    DataQuality.STALE -> "dane przeterminowane"
    DataQuality.UNKNOWN -> "jakość nieznana (czujnik nie podał oceny)"
}
