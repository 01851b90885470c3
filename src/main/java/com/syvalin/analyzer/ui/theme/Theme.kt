package com.syvalin.analyzer.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here keep the darkColorScheme defaults.
 */
private val AnalyzerColorScheme: ColorScheme = darkColorScheme(
    primary = Cyan,
    onPrimary = Graphite,
    primaryContainer = SurfaceHigh,
    onPrimaryContainer = Cyan,
    secondary = Cyan,
    onSecondary = Graphite,
    background = Graphite,
    onBackground = OnBackground,
    surface = Surface,
    onSurface = OnBackground,
    surfaceVariant = SurfaceHigh,
    onSurfaceVariant = Muted,
    error = Danger,
    onError = Graphite,
    outline = Muted,
)

@Composable
fun AnalyzerTheme(content: @Composable () -> Unit) {
    // The dark scheme is always applied, whatever the system light or dark setting.
    MaterialTheme(
        colorScheme = AnalyzerColorScheme,
        typography = AnalyzerTypography,
        content = content,
    )
}
