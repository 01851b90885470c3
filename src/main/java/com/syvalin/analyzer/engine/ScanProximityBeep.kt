package com.syvalin.analyzer.engine

/**
 * Co ile ms powtarzać beep w Skanie: zależnie od natężenia odczytu.
 * Silny odczyt → krótki interwał (nie „ciągły”, ale seria co [NEAR_MS]).
 */
object ScanProximityBeep {

    const val NEAR_MS = 120L
    const val FAR_MS = 7_000L

    /** 0..1, 1 = najbliżej / najsilniej. */
    fun proximity01(torId: String, reading: SensorReading?): Double {
        if (reading == null) return 0.0
        val v = reading.value
        // Radio: -95 dBm maps to 0 and -30 dBm to 1; e.g. -62.5 dBm gives 0.5.
        return when (torId) {
            "ble", "wifi", "cell", "bt_classic" -> {
                // dBm: zwykle -100 (słaby) … -30 (bardzo silny)
                if (v != null && !v.isNaN() && !v.isInfinite()) {
                    ((v + 95.0) / 65.0).coerceIn(0.0, 1.0)
                } else {
                    statusProximity(reading.status)
                }
            }
            "mag", "magnet" -> {
                // Magnetic: 60 or less maps to 0, 140 or more to 1; e.g. 100 gives 0.5.
                if (v != null && !v.isNaN() && !v.isInfinite()) {
                    ((v - 60.0).coerceAtLeast(0.0) / 80.0).coerceIn(0.0, 1.0)
                } else statusProximity(reading.status)
            }
            else -> statusProximity(reading.status)
        }
    }

    private fun statusProximity(status: ReadingStatus): Double = when (status) {
        ReadingStatus.CRITICAL -> 1.0
        ReadingStatus.WARNING -> 0.72
        ReadingStatus.MEASURING -> 0.08
        else -> 0.0
    }

    /** Interwał między piskami: silniej → krócej. */
    fun intervalMs(torId: String, reading: SensorReading?): Long {
        val p = proximity01(torId, reading)
        val span = (FAR_MS - NEAR_MS).toDouble()
        // Linear: p = 0 gives 7000 ms, p = 1 gives 120 ms, p = 0.5 gives 3560 ms.
        val ms = FAR_MS.toDouble() - span * p.coerceIn(0.0, 1.0)
        return ms.toLong().coerceIn(NEAR_MS, FAR_MS)
    }
}
