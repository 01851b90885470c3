/*
 * Picks a line end for PDF text, moving a measured break back to whitespace, to just after a dot,
 * or off a surrogate pair.
 */
package com.syvalin.analyzer.engine

fun pdfWrapEnd(text: String, measuredEnd: Int): Int {
    if (text.isEmpty()) return 0
    var end = measuredEnd.coerceIn(1, text.length)
    if (end == text.length) return end
    if (text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) {
        end = if (end > 1) end - 1 else 2
    }
    if (end >= text.length || text[end].isWhitespace()) return end
    val whitespace = text.substring(0, end).indexOfLast { it.isWhitespace() }
    if (whitespace > 0) return whitespace
    // With no whitespace, "a.bcdef" measured to 4 breaks after the dot, at 2.
    if (whitespace < 0) {
        val sentenceBreak = text.substring(0, end).lastIndexOf('.')
        if (sentenceBreak > 0 && sentenceBreak + 1 < end) return sentenceBreak + 1
    }
    return end
}
