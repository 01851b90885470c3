package com.syvalin.analyzer.engine

/** Elapsed scan time as `MM:SS`, or `H:MM:SS` from one hour up. */
fun formatScanTime(elapsedMs: Long): String {
    // Negative input counts as zero. 65_000 ms gives "01:05", and 3_725_000 ms gives "1:02:05".
    val totalSeconds = (elapsedMs.coerceAtLeast(0L)) / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds / 60) % 60
    val seconds = totalSeconds % 60
    val ss = seconds.toString().padStart(2, '0')
    return if (hours > 0) {
        "$hours:${minutes.toString().padStart(2, '0')}:$ss"
    } else {
        "${minutes.toString().padStart(2, '0')}:$ss"
    }
}
