/*
 * Reduces diagnostic inputs to bounded, restricted text: source names are checked against a fixed
 * allow-list, throwable chains become capped frame strings, and security exceptions map to
 * diagnostic codes.
 */
package com.syvalin.analyzer.engine.diagnostics

import java.util.Collections
import java.util.IdentityHashMap

object DiagnosticPrivacy {
    private val sources = setOf("app", "audio", "ir", "wifi", "ble", "bt_classic", "environment", "mag", "magnet", "accel", "gyro", "light", "proximity", "baro", "thermo", "usb", "nfc", "emfprobe", "nljd", "cell", "baro_guard", "vibspectrum", "acscan_native", "lightwatch_native", "tripwire_native", "calibration", "benchmark", "storage", "account")
    /**
     * Unlisted names fall back to app.
     */
    fun source(value: String): String = value.takeIf { it in sources } ?: "app"
    /** Replaces characters outside a safe symbol set and caps the length. */
    private fun symbol(value: String) = value.replace(Regex("[^A-Za-z0-9_.$<>-]"), "_").take(180)
    fun frames(error: Throwable?): List<String> {
        val out = mutableListOf<String>()
        // This set compares by identity, so a cyclic cause chain ends the walk even when a
        // throwable overrides equals.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current = error
        // Walks at most four distinct throwables of the cause chain.
        while (current != null && seen.size < 4 && seen.add(current)) {
            out += "type=${symbol(current.javaClass.name)}"
            // Each throwable adds one type line plus up to 24 frame lines, and a missing file name
            // becomes unknown.
            current.stackTrace.take(24).forEach { frame -> out += "${symbol(frame.className)}.${symbol(frame.methodName)}(${symbol(frame.fileName ?: "unknown")}:${frame.lineNumber})" }
            current = current.cause
        }
        return out.take(100)
    }
    fun type(error: Throwable?) = symbol(error?.javaClass?.name ?: "none")
    fun classify(error: Throwable, fallback: DiagnosticCode = DiagnosticCode.SOURCE): DiagnosticCode = when {
        // The sampling-rate check must come before the general SecurityException branch, or every
        // security error would map to PERMISSION.
        error is SecurityException && (error.message ?: "").contains("HIGH_SAMPLING_RATE_SENSORS") -> DiagnosticCode.SAMPLING
        error is SecurityException -> DiagnosticCode.PERMISSION
        else -> fallback
    }
}
