/*
 * Records timed signal-strength readings per identity string, gives each new identity a numbered
 * alias, and hands out copied summaries. observe accepts only readings newer than that identity's
 * last one, evicts a device when maxDevices is reached and trims samples oldest-first, while
 * snapshot filters devices by their last time. Both methods lock on the instance, so callers on
 * different threads see consistent state.
 */
package com.syvalin.analyzer.engine

/** Session-local observation history keyed by device identity, bounded in devices and samples. */
class RadioObservationHistory(private val maxDevices: Int = 256, private val maxSamples: Int = 32) {
    init { require(maxDevices > 0 && maxSamples > 0) }
    data class Sample(val acquiredAtNanos: Long, val rssiDbm: Int?)
    data class Summary(
        val alias: String,
        val firstNanos: Long,
        val lastNanos: Long,
        val observations: Long,
        val samples: List<Sample>,
        val hints: Set<String>,
    )

    private data class Device(
        val alias: String,
        val first: Long,
        var last: Long,
        var count: Long = 0,
        val samples: ArrayDeque<Sample> = ArrayDeque(),
        val hints: MutableSet<String> = linkedSetOf(),
    )

    private var serial = 0L
    private val devices = LinkedHashMap<String, Device>()

    @Synchronized
    fun observe(identity: String, acquiredAtNanos: Long, rssiDbm: Int?, hint: String? = null): Boolean {
        if (identity.isBlank() || acquiredAtNanos <= 0) return false
        var device = devices[identity]
        // Equal or older timestamps for a known identity are rejected, so a repeated reading is
        // counted once.
        if (device != null && acquiredAtNanos <= device.last) return false
        if (device == null) {
            device = Device("urządzenie ${++serial}", acquiredAtNanos, acquiredAtNanos)
            // Eviction follows insertion order, not recency: the first device added goes even if
            // it still reports, and returning later it gets a new alias and count.
            if (devices.size >= maxDevices) devices.remove(devices.keys.first())
            devices[identity] = device
        }
        device.last = acquiredAtNanos
        device.count++
        device.samples.addLast(Sample(acquiredAtNanos, rssiDbm?.takeIf { it in -127..20 }))
        while (device.samples.size > maxSamples) device.samples.removeFirst()
        if (hint != null && hint in ALLOWED_HINTS) device.hints += hint
        return true
    }

    @Synchronized
    fun snapshot(sinceNanos: Long = 0L): List<Summary> = devices.values
        .filter { it.last >= sinceNanos }
        .map { Summary(it.alias, it.first, it.last, it.count, it.samples.toList(), it.hints.toSet()) }

    companion object {
        private val ALLOWED_HINTS = setOf(
            "nazwa kategorii lokalizatora",
            "Tile",
            "Chipolo",
            "Apple",
            "nazwa kategorii kamery/IoT",
        )
    }
}
