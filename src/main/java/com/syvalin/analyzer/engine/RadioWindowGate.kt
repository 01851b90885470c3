package com.syvalin.analyzer.engine

/** Runs actions only while open; after a failure, later accepted actions are ignored. */
class RadioWindowGate {
    private var active = true
    private var failed = false

    @Synchronized
    fun accept(action: () -> Unit) {
        if (active && !failed) action()
    }

    @Synchronized
    fun fail(action: () -> Unit) {
        // After close, fail neither marks failure nor runs its action; while active, every call
        // runs it.
        if (!active) return
        failed = true
        action()
    }

    @Synchronized
    fun close() {
        active = false
    }

    @Synchronized
    fun failed(): Boolean = failed
}
