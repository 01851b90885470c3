/*
 * Describes one calibration step for a channel, including whether it needs an external stimulus.
 */
package com.syvalin.analyzer.engine.calibration

data class CalibrationStep(
    val channelId: String,
    val title: String,
    val instruction: String,
    val requiresExternalStimulus: Boolean,
)
