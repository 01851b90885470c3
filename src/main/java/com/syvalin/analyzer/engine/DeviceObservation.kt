package com.syvalin.analyzer.engine

/**
 * One observation of a nearby device from a specific transport.
 */
data class DeviceObservation(
    val transport: RadioTransport,
    val address: String,
    val observedAtNanos: Long,
    val name: String = "",
    val rssiDbm: Int? = null,
    val frequencyMhz: Int? = null,
    val companies: Set<Int> = emptySet(),
    val services: List<String> = emptyList(),
    val addressType: String = "nieustalony",
    val categoryHint: String? = null,
    val wifiRelation: WifiRelation = WifiRelation.UNKNOWN,
    val ageSeconds: Long? = null,
    val fromSystemCache: Boolean = false,
    val addressWithheld: Boolean = false,
    val security: String? = null,
    val standard: String? = null,
    val channelWidthMhz: Int? = null,
    val centerFreqMhz: Int? = null,
    val passpointName: String? = null,
    val carrierName: String? = null,
    val rttResponder: Boolean? = null,
    val scanRejected: Boolean = false,
    val channel: Int? = null,
    val manufacturer: String? = null
) {
    // Withheld addresses are keyed by name instead of address.
    val key: String get() = if (addressWithheld) {
        "${transport.name}:ADRES-NIEDOSTĘPNY:${name.uppercase()}"
    } else {
        "${transport.name}:${address.uppercase()}"
    }
}
