package com.syvalin.analyzer.ui

/**
 * Pair of a label and its result text.
 */
data class PermissionLine(val label: String, val result: String)
