package com.syvalin.analyzer.engine

/** Ordered observation timeline for a BLE address or anonymous fingerprint. */
data class BleTimeline(
    val identity: String,
    val alias: String,
    val classification: BleClassification,
    val frames: List<BleFrame>
)
