/*
 * Renders a diagnostic event as a multi-line plain-text report that ends with one line per stored
 * frame.
 */
package com.syvalin.analyzer.engine.diagnostics

fun DiagnosticEvent.exportText(): String {
    val builder = StringBuilder()
    builder.appendLine("${code.code} / $id — ${code.title}")
    builder.appendLine("UTC epoch ms=$timestamp; source=$source; stage=$stage; session=$session")
    builder.appendLine(device)
    // A null native code prints as the literal none, not as null.
    builder.appendLine("exception=$exceptionType; nativeCode=${nativeCode ?: "none"}")
    builder.appendLine("Działanie: ${code.action}")
    builder.appendLine("Przebieg: ${breadcrumbs.joinToString(" > ")}")
    frames.forEach { frame -> builder.appendLine(frame) }
    return builder.toString()
}
