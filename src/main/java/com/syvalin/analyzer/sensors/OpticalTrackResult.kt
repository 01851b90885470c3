/*
 * Tracker summary, where frames counts every update since the tracker was created.
 */
package com.syvalin.analyzer.sensors

internal data class OpticalTrackResult(val stableSpots: Int, val movingScene: Boolean, val frames: Int)
