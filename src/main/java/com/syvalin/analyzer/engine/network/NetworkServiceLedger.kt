/*
 * Collects discovered services keyed by name plus type, in insertion order, up to a cap. found()
 * adds or refreshes an entry, lost() marks it absent and resolved() attaches addresses and a port;
 * the last two ignore unknown keys.
 */
package com.syvalin.analyzer.engine.network

internal class NetworkServiceLedger(private val limit: Int = NetworkInspectionPolicy.MAX_SERVICES) {
    private val entries = linkedMapOf<Pair<String, String>, NetworkServiceObservation>()
    var truncated = false
        private set

    fun found(name: String, type: String, nowMs: Long, displayName: String = name): NetworkServiceObservation? {
        // Rejected input returns null and leaves both the entries and the truncated flag
        // untouched.
        if (name.isBlank() || name.length > 255 || type.length > 255) return null
        val key = name to type
        val existing = entries[key]
        // Only new keys are dropped at the cap; existing keys still refresh.
        if (existing == null && entries.size >= limit) { truncated = true; return null }
        // A refreshed entry keeps its id and first-seen time. A new entry's id comes from the
        // count, so the third new one is service-3.
        val updated = existing?.copy(presentAtEnd = true, lastObservedMs = nowMs) ?: NetworkServiceObservation(
            "service-${entries.size + 1}", NetworkInspectionPolicy.safeText(displayName),
            NetworkInspectionPolicy.safeText(type), nowMs, nowMs,
        )
        entries[key] = updated
        return updated
    }

    fun lost(name: String, type: String) { entries[name to type]?.let { entries[name to type] = it.copy(presentAtEnd = false) } }
    fun resolved(name: String, type: String, addresses: List<String>, port: Int) {
        // Keeps the first 8 addresses, each cut to 96 characters, then drops duplicates. Ports
        // outside 1..65535 become null.
        entries[name to type]?.let { entries[name to type] = it.copy(
            addresses = addresses.take(8).map { NetworkInspectionPolicy.safeText(it, 96) }.distinct(),
            port = port.takeIf { it in 1..65_535 },
        ) }
    }
    fun snapshot(): List<NetworkServiceObservation> = entries.values.toList()
}
