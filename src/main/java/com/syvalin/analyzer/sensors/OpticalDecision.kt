/*
 * Maps a frame and its track summary to a status and a data quality, reporting MEASURING and
 * UNKNOWN until the tracker has counted three frames.
 */
package com.syvalin.analyzer.sensors

import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.ReadingStatus

internal data class OpticalDecision(
    val status: ReadingStatus,
    val quality: DataQuality,
) {
    companion object {
        fun evaluate(frame: OpticalFrame, track: OpticalTrackResult?): OpticalDecision {
            val degraded = (track?.movingScene == true) || frame.saturatedFraction > 0.05 ||
                frame.isolatedPixels > 0 || frame.mean >= 45
            val measuring = track == null || track.frames < 3
            return OpticalDecision(
                when {
                    measuring -> ReadingStatus.MEASURING
                    // WARNING needs stable spots with no degradation: no scene motion, at most 5%
                    // saturated pixels, no isolated pixels and a mean below 45.
                    degraded || (track?.stableSpots ?: 0) <= 0 -> ReadingStatus.OK
                    else -> ReadingStatus.WARNING
                },
                when {
                    measuring -> DataQuality.UNKNOWN
                    degraded -> DataQuality.DEGRADED
                    else -> DataQuality.GOOD
                },
            )
        }
    }
}
