package com.syvalin.analyzer.engine

/** Record of an observed device with its observation count and signal history. */
data class ObservedDevice(
    val alias: String,
    val firstAtNanos: Long,
    val observation: DeviceObservation,
    val observations: Long = 1L,
    val signalHistory: List<Int> = emptyList(),
)
