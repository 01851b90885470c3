/*
 * Export progress states: idle, working, ready with a file and optional saved name, or failed.
 */
package com.syvalin.analyzer.ui

import java.io.File

sealed interface ExportState {
    data object Idle : ExportState

    data object Working : ExportState

    data class Ready(val file: File, val savedName: String?) : ExportState

    data class Failed(val reason: String) : ExportState
}
