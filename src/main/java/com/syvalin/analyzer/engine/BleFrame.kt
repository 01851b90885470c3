package com.syvalin.analyzer.engine

/**
 * A single received BLE advertising frame.
 */
data class BleFrame(
    /** Receipt timestamp in nanoseconds. */
    val atNanos: Long,
    val address: String,
    val addressKind: BleAddressKind,
    val rssiDbm: Int?,
    val localName: String?,
    val manufacturerIds: Set<Int>,                 // company IDs advertised
    val manufacturerPayload: Map<Int, ByteArray>,  // raw per-company bytes
    val serviceUuids: List<String>,
    val serviceData: Map<String, ByteArray>,
    val txPowerDbm: Int?,
    val advertiseFlags: Int?,
    /** Hash identifying the raw advertised packet. */
    val rawPacketHash: String,
)
