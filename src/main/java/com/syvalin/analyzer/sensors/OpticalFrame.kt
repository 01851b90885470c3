/*
 * Per-frame summary from OpticalAnalysis, whose sceneGrid holds 64 cell means.
 */
package com.syvalin.analyzer.sensors

internal data class OpticalFrame(
    val mean: Double,
    val threshold: Int,
    val saturatedFraction: Double,
    val isolatedPixels: Int,
    val points: List<OpticalPoint>,
    val sceneGrid: DoubleArray,
)
