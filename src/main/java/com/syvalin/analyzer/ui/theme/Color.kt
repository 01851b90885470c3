package com.syvalin.analyzer.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB. The leading FF makes every colour fully opaque.
 */
val Cyan = Color(0xFF5DE1E6)
val Graphite = Color(0xFF0B1015)
val Surface = Color(0xFF111A22)
val SurfaceHigh = Color(0xFF1B2732)
val OnBackground = Color(0xFFEDF3F6)
val Muted = Color(0xFFB0BEC9)
val Danger = Color(0xFFF87171)
val Warning = Color(0xFFFBBF24)
val Success = Color(0xFF34D399)
