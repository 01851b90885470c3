/*
 * Tokens for scan sessions: begin() issues a new token, and end() advances the counter so that
 * earlier tokens stop matching. accepts() needs an active session and the current token.
 */
package com.syvalin.analyzer.engine.network

internal class NetworkSessionGeneration {
    private var generation = 0L
    private var running = false

    fun begin(): Long {
        running = true
        return ++generation
    }

    fun end() {
        running = false
        generation++
    }

    fun accepts(token: Long): Boolean = running && token == generation
}
