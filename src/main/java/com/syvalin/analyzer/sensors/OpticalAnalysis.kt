/*
 * Turns one 8-bit grayscale frame into an OpticalFrame. It derives a bright threshold from the
 * histogram's median and median absolute deviation, then flood-fills connected bright pixels into
 * blobs. Small, high-contrast blobs are kept as normalized points, and the scene is averaged over
 * an 8x8 grid that the tracker compares between frames.
 */
package com.syvalin.analyzer.sensors

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

internal object OpticalAnalysis {
    fun analyze(pixels: IntArray, width: Int, height: Int, gain: Double = 1.0): OpticalFrame {
        require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
        require(pixels.all { it in 0..255 })
        val histogram = IntArray(256)
        for (pixel in pixels) histogram[pixel]++
        val median = median(pixels, histogram)
        val deviations = IntArray(256)
        // Folds the histogram into counts of distance from the median, so the same median routine
        // yields the median absolute deviation.
        histogram.forEachIndexed { value, count -> deviations[abs(value - median)] += count }
        val mad = median(pixels, deviations).toDouble()
        // Example: median 20 and MAD 2 give max(60, 23.7) = 60, so with gain 1 the threshold is
        // ceil(80) = 80, which the clamp lifts to 120.
        val effectiveGain = if (gain.isFinite()) gain.coerceIn(0.5, 3.0) else 1.0
        // Threshold sits above the median by a scaled median absolute deviation (at least 60 levels).
        val threshold = ceil(median + max(60.0, 11.8608 * mad) / effectiveGain)
            .toInt().coerceIn(120, 254)
        val bright = BooleanArray(pixels.size) { pixels[it] >= threshold }
        val visited = BooleanArray(pixels.size)
        // One queue serves every blob: each pixel is enqueued at most once overall, so pixels.size
        // slots suffice and head and tail restart at 0.
        val queue = IntArray(pixels.size)
        val result = mutableListOf<OpticalPoint>()
        var isolated = 0
        for (first in bright.indices) {
            if (!bright[first] || visited[first]) {
                continue
            }
            // Flood-fill the bright blob, collecting the darker neighbouring ring for contrast.
            var head = 0; var tail = 0; var sum = 0.0; var x = 0.0; var y = 0.0
            var ringSum = 0L; var ringCount = 0
            // A dark neighbour adds to the ring once per adjacent bright pixel, so it can count
            // several times.
            fun visit(index: Int) {
                if (pixels[index] < threshold) {
                    ringSum += pixels[index]; ringCount++
                } else if (!visited[index]) {
                    visited[index] = true; queue[tail++] = index
                }
            }
            visited[first] = true; queue[tail++] = first
            while (head < tail) {
                val index = queue[head++]
                val px = index % width; val py = index / width
                val value = pixels[index].toDouble()
                sum += value; x += px; y += py
                if (px > 0) visit(index - 1)
                if (px + 1 < width) visit(index + 1)
                if (py > 0) visit(index - width)
                if (py + 1 < height) visit(index + width)
            }
            if (tail == 1) isolated++
            val contrast = if (ringCount > 0) sum / tail - ringSum.toDouble() / ringCount else 0.0
            // Keeps blobs of 2 to max(4, size/50) pixels (6144 for 640x480) that are at least 40
            // levels brighter than their ring, capped at 64 points; centroids are scaled into
            // 0..1.
            if (tail in 2..max(4, pixels.size / 50) && contrast >= 40.0 && result.size < 64) {
                result += OpticalPoint(x / tail / width, y / tail / height, tail)
            }
        }
        // Mean brightness over an 8x8 grid of the scene.
        val grid = DoubleArray(64); val counts = IntArray(64)
        pixels.forEachIndexed { index, value ->
            val cell = (index / width * 8 / height) * 8 + (index % width * 8 / width)
            grid[cell] += value; counts[cell]++
        }
        for (index in grid.indices) if (counts[index] > 0) grid[index] /= counts[index]
        return OpticalFrame(pixels.average(), threshold, histogram[255].toDouble() / pixels.size, isolated, result, grid)
    }

    private fun median(pixels: IntArray, histogram: IntArray): Int {
        var seen = 0
        // Returns the first value whose running count exceeds half the pixel count; with 4 pixels,
        // that is the third smallest.
        histogram.forEachIndexed { value, count -> seen += count; if (seen > pixels.size / 2) return value }
        return 0
    }
}
