package com.syvalin.analyzer.ui

import android.animation.ValueAnimator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import kotlinx.coroutines.delay

/**
 * Reveals [text] with a typewriter effect, one character every [charDelayMs].
 *
 * The final string is laid out fully from the first frame: characters are only
 * hidden via a transparent span and the visible prefix is grown progressively.
 * That keeps the layout stable while it animates, so nothing reflows.
 */
@Composable
fun TypewriterText(
    text: String,
    charDelayMs: Long = 28L,
    enabled: Boolean = true,
): AnnotatedString {
    // Inspection mode is true in Compose previews and layout tooling, where a coroutine-driven
    // reveal would never advance.
    val isInspectionMode = LocalInspectionMode.current
    // In any of these cases the full string is returned with no transparent span, so all of it
    // shows at once. A zero or negative delay counts as "no animation".
    if (isInspectionMode || !enabled || charDelayMs <= 0L || !ValueAnimator.areAnimatorsEnabled()) {
        return AnnotatedString(text)
    }

    // Keyed on text so a new string restarts at zero on the same frame, rather than briefly using
    // the old count.
    var shown by remember(text) { mutableIntStateOf(0) }

    // Grows the visible prefix; restarts whenever the text or the delay changes.
    LaunchedEffect(text, charDelayMs) {
        shown = 0
        while (shown < text.length) {
            // Animations turned off mid-way: show everything at once.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                shown = text.length
                break
            }
            // The wait comes before the increment, so the first character appears one delay in. At
            // 28 ms, 10 characters take 280 ms.
            delay(charDelayMs)
            shown++
        }
    }

    return maskedTypewriterText(text, shown)
}

/**
 * Returns [text] in full with everything after the first [visible] characters
 * made transparent.
 */
fun maskedTypewriterText(text: String, visible: Int): AnnotatedString {
    // Out-of-range counts are clamped: negative shows nothing, and anything past the length shows
    // everything.
    val shown = visible.coerceIn(0, text.length)
    return buildAnnotatedString {
        append(text)
        if (shown < text.length) {
            addStyle(SpanStyle(color = Color.Transparent), shown, text.length)
        }
    }
}
