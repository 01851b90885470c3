/*
 * Frequency, power and decibel excess of one detected spectral peak.
 */
package com.syvalin.analyzer.engine

data class SpectralPeak(val hz: Double, val power: Double, val excessDb: Double)
