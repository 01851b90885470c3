/*
 * Buffers timestamped readings and decides whether a recent stretch is stable enough for
 * calibration. add counts and drops unreliable, non-finite or non-increasing samples, and keeps
 * only the newest 1024.
 */
package com.syvalin.analyzer.engine

class CalibrationWindow(private val stableMadLimit: Double, private val onChange: Boolean = false) {
  data class Sample(val value: Double, val timestampNanos: Long)
  private val samples = mutableListOf<Sample>()
  var rejected = 0; private set
  fun add(value: Double, timestampNanos: Long, reliable: Boolean = true) { if (!reliable || value.isInfinite() || value.isNaN() || timestampNanos < 0 || samples.lastOrNull()?.let { timestampNanos <= it.timestampNanos } == true) { rejected++; return }; samples += Sample(value, timestampNanos); if (samples.size > 1024) samples.removeAt(0) }
  /**
   * Continuous sensors need at least 64 samples, the newest within 0.5 s, a window spanning at
   * least 2 s, a MAD within the limit, half medians within twice that limit, and usable timing.
   * On-change sensors need only 0.4 s since the oldest sample.
   */
  fun accepted(nowNanos: Long): List<Sample>? { if (samples.isEmpty()) return null; if (onChange) return if (nowNanos - samples.first().timestampNanos >= 400_000_000L) samples else null; if (samples.size < 64 || nowNanos - samples.last().timestampNanos > 500_000_000L) return null; val newest=samples.last().timestampNanos; val window=samples.takeLast(maxOf(64, samples.count { newest-it.timestampNanos<=2_000_000_000L }+1)); if (window.last().timestampNanos-window.first().timestampNanos < 2_000_000_000L) return null; val values=window.map { it.value }.toDoubleArray(); if (Dsp.mad(values) > stableMadLimit) return null; val halves=values.size/2; if (Math.abs(Dsp.median(values.copyOfRange(0, halves))-Dsp.median(values.copyOfRange(halves, values.size))) > stableMadLimit*2) return null; return if (SpectralAnalysis.timing(window.map { it.timestampNanos }.toLongArray()).usable) window else null }
}
