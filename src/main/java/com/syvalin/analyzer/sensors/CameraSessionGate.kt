/*
 * Each begin or stop bumps the generation under the lock, so any older token fails accepts, which
 * reads both volatile fields without locking.
 */
package com.syvalin.analyzer.sensors

/**
 * Generation fence for camera lifecycle callbacks. A token returned by [begin] is accepted only
 * while the session is active and no newer [begin] or [stop] has happened since.
 */
class CameraSessionGate {
    @Volatile
    private var active = false

    @Volatile
    private var generation: Long = 0L

    @Synchronized
    fun begin(): Long {
        generation += 1L
        active = true
        return generation
    }

    @Synchronized
    fun stop() {
        generation += 1L
        active = false
    }

    fun accepts(token: Long): Boolean = active && token == generation
}
