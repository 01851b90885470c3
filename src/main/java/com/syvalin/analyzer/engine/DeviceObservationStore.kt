/*
 * Keeps a bounded, insertion-ordered map from each observation's key to the latest sanitized
 * observation, plus its alias, first-seen time, count and recent signal readings. All access
 * synchronizes on the store instance; add validates, cleans and merges, snapshot copies the values
 * out, and clear resets everything.
 */
package com.syvalin.analyzer.engine

class DeviceObservationStore(private val limit: Int = 256) {
    private val devices = LinkedHashMap<String, ObservedDevice>()
    private var serial = 0
    /**
     * Set when a new device is refused at capacity and stays true until clear.
     */
    var overflow = false; private set
    init { require(limit > 0) }

    /**
     * Applies an observation atomically. Capacity checks and updates share the same
     * lock so concurrent scanner callbacks cannot exceed the limit.
     * Observations with invalid addresses or not newer than the stored one are rejected.
     * Existing devices are updated even at capacity.
     */
    fun add(raw: DeviceObservation): Boolean = synchronized(this) {
        if (raw.observedAtNanos <= 0L) return false
        if (!raw.addressWithheld && !DeviceIdentity.validAddress(raw.address)) return false
        val previous = devices[raw.key]
        // Equal timestamps are rejected too, so a repeated callback does not raise the count.
        if (previous != null && previous.observation.observedAtNanos >= raw.observedAtNanos) return false
        val safeName = DeviceIdentity.safeText(raw.name)
        val safeCompanies = raw.companies.take(16).toSet()
        val sanitized = raw.copy(
            name = safeName,
            rssiDbm = raw.rssiDbm?.takeIf { it in -127..20 },
            companies = safeCompanies,
            services = raw.services.take(16).map { DeviceIdentity.safeText(it, 64) },
            security = raw.security?.let { DeviceIdentity.safeText(it, 160) },
            standard = raw.standard?.let { DeviceIdentity.safeText(it, 40) },
            passpointName = raw.passpointName?.let { DeviceIdentity.safeText(it, 80) },
            carrierName = raw.carrierName?.let { DeviceIdentity.safeText(it, 80) },
            manufacturer = raw.manufacturer?.let { DeviceIdentity.safeText(it, 240) }
        )
        // Only unseen keys are refused at capacity, so known devices keep updating.
        if (previous == null && devices.size >= limit) {
            overflow = true
            return false
        }
        // Serial advances only for new keys, so aliases are numbered 1, 2, 3 in arrival order and
        // survive later updates.
        devices[raw.key] = ObservedDevice(
            alias = previous?.alias ?: DeviceIdentity.listAlias(sanitized, ++serial),
            firstAtNanos = previous?.firstAtNanos ?: sanitized.observedAtNanos,
            observation = sanitized,
            observations = (previous?.observations ?: 0L) + 1,
            signalHistory = ((previous?.signalHistory ?: emptyList()) + listOfNotNull(sanitized.rssiDbm)).takeLast(32)
        )
        true
    }

    fun snapshot(): List<ObservedDevice> = synchronized(this) { devices.values.toList() }
    fun clear() = synchronized(this) {
        devices.clear()
        // Numbering restarts so the next alias uses serial 1.
        serial = 0
        overflow = false
    }
}
