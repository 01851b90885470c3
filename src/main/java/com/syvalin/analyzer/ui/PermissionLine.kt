package com.syvalin.analyzer.ui

/**
 * File-private pair of a label and its result text.
 */
private data class PermissionLine(val label: String, val result: String)
