/*
 * Uppercases a string with Locale.ROOT, leaving micro sign and Greek mu characters unchanged.
 */
package com.syvalin.analyzer.ui

import java.util.Locale

fun String.uppercaseKeepUnits(): String = buildString(length) {
    for (char in this@uppercaseKeepUnits) {
        if (char == '\u00b5' || char == '\u03bc') append(char) else append(char.toString().uppercase(Locale.ROOT))
    }
}
