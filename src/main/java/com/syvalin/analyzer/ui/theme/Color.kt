/*
 * Opaque ARGB palette colors, the leading 0xFF being full alpha; Theme.kt maps several onto
 * Material color roles.
 */
package com.syvalin.analyzer.ui.theme

import androidx.compose.ui.graphics.Color

val cyan = Color(0xFF5DE1E6)
val graphite = Color(0xFF0B1015)
val surface = Color(0xFF111A22)
val surfaceHigh = Color(0xFF1B2732)
val onBackground = Color(0xFFEDF3F6)
val muted = Color(0xFFB0BEC9)
val danger = Color(0xFFF87171)
val warning = Color(0xFFFBBF24)
val success = Color(0xFF34D399)
