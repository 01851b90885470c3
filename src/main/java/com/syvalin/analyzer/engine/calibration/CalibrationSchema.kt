/*
 * Holds the schema version that both load and save require profiles to carry.
 */
package com.syvalin.analyzer.engine.calibration

object CalibrationSchema { const val CURRENT = 1 }
