/*
 * Wraps UI in a Material 3 theme that pairs the palette's dark scheme with AnalyzerTypography, so
 * descendants reading MaterialTheme get these values.
 */
package com.syvalin.analyzer.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as tertiary, keep the darkColorScheme defaults; there is no light
 * variant, so system light mode still gets these colors.
 */
private val AnalyzerColorScheme: ColorScheme = darkColorScheme(
    primary = cyan,
    onPrimary = graphite,
    primaryContainer = surfaceHigh,
    onPrimaryContainer = cyan,
    secondary = cyan,
    onSecondary = graphite,
    background = graphite,
    onBackground = onBackground,
    surface = surface,
    onSurface = onBackground,
    surfaceVariant = surfaceHigh,
    onSurfaceVariant = muted,
    error = danger,
    onError = graphite,
    outline = muted,
)

@Composable
fun AnalyzerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AnalyzerColorScheme,
        typography = AnalyzerTypography,
        content = content,
    )
}
