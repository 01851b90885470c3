/*
 * Groups three texts for one row, visible only within this file.
 */
package com.syvalin.analyzer.ui

private data class PermRow(val manifest: String, val label: String, val why: String)
