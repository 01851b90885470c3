package com.syvalin.analyzer.sensors

/** Stan podglądu z kamery IR (analiza na żywym kadrze). */
data class IrLiveState(
    val brightPoints: Int,
    val stablePoints: Int,
    val mean: Double,
    val saturated: Boolean,
    val moving: Boolean,
    val atNanos: Long,
)
