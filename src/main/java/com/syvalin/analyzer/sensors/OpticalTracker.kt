/*
 * Carries blobs between frames by nearest-neighbour matching and counts the ones that persist.
 * Tracks are dropped when the timestamp fails to increase, more than a second passes, or the scene
 * grid shifts. update expects one call per frame.
 */
package com.syvalin.analyzer.sensors

import kotlin.math.abs

internal class OpticalTracker {
    private data class Track(val point: OpticalPoint, val first: Long, val frames: Int)

    private var previous = emptyList<Track>()
    private var grid: DoubleArray? = null
    private var lastTime = 0L
    private var frameCount = 0

    fun update(frame: OpticalFrame, nowNanos: Long): OpticalTrackResult {
        val expired = lastTime > 0 && (nowNanos <= lastTime || nowNanos - lastTime > 1_000_000_000L)
        val movingScene = grid?.let { lastGrid ->
            lastGrid.indices.sumOf { abs(lastGrid[it] - frame.sceneGrid[it]) } / 64 > 18.0
        } ?: false
        if (expired || movingScene) previous = emptyList()
        val unused = previous.toMutableList()
        // Each point greedily claims the nearest unclaimed track within 0.025, inheriting its
        // start time and frame count.
        previous = frame.points.map { point ->
            val track = unused.minByOrNull { Math.hypot(it.point.x - point.x, it.point.y - point.y) }
                ?.takeIf { Math.hypot(it.point.x - point.x, it.point.y - point.y) <= 0.025 }
            track?.let(unused::remove)
            Track(point, track?.first ?: nowNanos, (track?.frames ?: 0) + 1)
        }
        grid = frame.sceneGrid.copyOf(); lastTime = nowNanos; frameCount++
        val stable = previous.count { it.frames >= 3 && nowNanos - it.first >= 150_000_000L }
        return OpticalTrackResult(stable, movingScene, frameCount)
    }
}
