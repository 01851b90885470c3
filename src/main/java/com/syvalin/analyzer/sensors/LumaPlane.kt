package com.syvalin.analyzer.sensors

import java.nio.ByteBuffer

/**
 * Odczyt wycinka płaszczyzny luminancji (Y) z bufora obrazu.
 * Czysty JVM — bez frameworka Androida.
 */
object LumaPlane {
    /**
     * Wycina prostokąt (left, top, width, height) z płaszczyzny Y.
     * @param buffer bufor płaszczyzny; indeksy liczone od jego position().
     * @return IntArray wartości 0..255, wierszami.
     * @throws IllegalArgumentException gdy parametry są błędne lub wycinek wykracza poza bufor.
     */
    fun read(buffer: ByteBuffer, rowStride: Int, pixelStride: Int,
             left: Int, top: Int, width: Int, height: Int): IntArray {
        require(rowStride > 0 && pixelStride > 0 && left >= 0 && top >= 0)
        // The 2,000,000-pixel cap keeps width * height within Int for the array size.
        require(width > 0 && height > 0 && width.toLong() * height <= 2_000_000L)
        val pos = buffer.position().toLong()
        // przesunięcie ostatniego piksela w wierszu
        val lastX = (left.toLong() + width - 1) * pixelStride
        // Bounds the farthest byte read. With position 0, top 0, height 2, rowStride 100, left 0,
        // width 3 and pixelStride 2, that byte is 100 + 4 = 104 and must be below the limit. Also
        // lastX 4 < 100 keeps a row from spilling into the next.
        require((top.toLong() + height - 1) * rowStride + pos + lastX < buffer.limit() && lastX < rowStride)
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            val row = i / width + top.toLong()
            pixels[i] = buffer.get((row * rowStride + pos + (left.toLong() + i % width) * pixelStride).toInt()).toInt() and 0xFF
        }
        return pixels
    }
}
