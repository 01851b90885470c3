/*
 * Line height from font metrics, using textSize when the sum is non-positive.
 */
package com.syvalin.analyzer.engine

fun pdfLineHeight(ascent: Float, descent: Float, leading: Float, textSize: Float): Float =
    (descent - ascent + leading).takeIf { it > 0f } ?: textSize
