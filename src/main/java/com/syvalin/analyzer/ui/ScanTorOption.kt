/*
 * Immutable value type pairing an option's id and label with optional blocking text.
 */
package com.syvalin.analyzer.ui

/**
 * blockedReason defaults to null when omitted.
 */
data class ScanTorOption(val id: String, val label: String, val blockedReason: String? = null)
