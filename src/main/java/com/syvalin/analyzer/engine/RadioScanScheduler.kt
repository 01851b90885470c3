package com.syvalin.analyzer.engine

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex

/** Serializes radio scans and bounds how long each one may hold the lock. */
class RadioScanScheduler {
    companion object {
        val bluetooth = RadioScanScheduler()
    }
    private val mutex = Mutex()

    suspend fun <T> exclusive(
        maxHoldMs: Long = 22_000,
        scan: suspend () -> T,
    ): T {
        // The lock wait is not counted in maxHoldMs. A timeout cancels scan and throws, and
        // finally still releases the lock.
        mutex.lock()
        try {
            return withTimeout(maxHoldMs) { scan() }
        } finally {
            mutex.unlock()
        }
    }
}
