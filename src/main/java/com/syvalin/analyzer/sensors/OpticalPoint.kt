/*
 * A blob centroid, normalized to 0..1, with its pixel count.
 */
package com.syvalin.analyzer.sensors

internal data class OpticalPoint(val x: Double, val y: Double, val pixels: Int)
