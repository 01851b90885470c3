package com.syvalin.analyzer.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Podstawowe funkcje DSP: okno Hanna, FFT, Welch, CFAR, statystyki odporne,
 * EMA, prominencja szczytu, RMS. Wejścia nie są modyfikowane (`DoubleArray`
 * kopiowane wyłącznie do wewnętrznych buforów roboczych).
 */
object Dsp {

    /** Okienkowanie Hanna dla analizy widmowej. n musi być >= 2. */
    fun hann(n: Int): DoubleArray {
        require(n >= 2)
        // Dividing by n-1 makes the window symmetric with zero at both ends, e.g. n=5 gives 0,
        // 0.5, 1, 0.5, 0. n=1 would divide by zero.
        return DoubleArray(n) { i -> 0.5 - 0.5 * cos(2.0 * PI * i / (n - 1)) }
    }

    /**
     * Wielkości FFT (radix-2 Cooley-Tukey, bez zależności od bibliotek).
     * N musi być potęgą dwójki.
     *
     * Domyślnie zwraca N/2 binów bez bina Nyquista; `includeNyquist=true`
     * zwraca N/2+1 binów, DC..Nyquist.
     */
    fun fftMagnitude(input: DoubleArray, includeNyquist: Boolean = false): DoubleArray {
        val n = input.size
        // n and (n-1) is zero only for powers of two. n > 1 excludes 0 and 1.
        require(n > 1 && n and (n - 1) == 0) { "FFT wymaga potęgi dwójki, dostało $n" }
        // Works on a copy so the caller's array is left unchanged.
        val real = input.copyOf()
        val imag = DoubleArray(n)
        // bit reversal
        var j = 0
        // In-place bit-reversal permutation, where j holds i with its bits reversed. For n=8,
        // index 1 (001) swaps with 4 (100).
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            // Swapping only when i < j moves each pair once; a second swap would undo the first.
            if (i < j) {
                val t = real[i]; real[i] = real[j]; real[j] = t
                val u = imag[i]; imag[i] = imag[j]; imag[j] = u
            }
        }
        var len = 2
        while (len <= n) {
            // Negative angle gives the forward transform; each stage doubles the butterfly length
            // up to n.
            val ang = -2.0 * PI / len
            val wlen = cos(ang); val wsin = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val aRe = real[i + k]; val aIm = imag[i + k]
                    val bRe = real[i + k + half] * wr - imag[i + k + half] * wi
                    val bIm = real[i + k + half] * wi + imag[i + k + half] * wr
                    real[i + k] = aRe + bRe; imag[i + k] = aIm + bIm
                    real[i + k + half] = aRe - bRe; imag[i + k + half] = aIm - bIm
                    // Rotates the twiddle by the fixed step instead of calling cos/sin for every
                    // k.
                    val nwr = wr * wlen - wi * wsin; wi = wr * wsin + wi * wlen; wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
        // For real input the upper half mirrors the lower, so only DC..N/2-1 is kept (n=8 gives 4
        // bins, or 5 with Nyquist). Magnitudes are not scaled by 1/N.
        val out = DoubleArray(n / 2 + if (includeNyquist) 1 else 0)
        for (i in out.indices) out[i] = sqrt(real[i] * real[i] + imag[i] * imag[i])
        return out
    }

    /**
     * Uśrednione widmo metodą Welcha z nakładającymi się blokami Hanna,
     * z usuniętą średnią każdego bloku. Zwraca N/2 binów: pierwiastek ze
     * średniej kwadratów amplitud FFT po blokach.
     */
    @Deprecated("Use SpectralAnalysis.welch for normalized power density")
    fun welch(samples: DoubleArray, segN: Int, overlap: Double = 0.5): DoubleArray {
        require(segN > 1 && segN and (segN - 1) == 0) { "segN musi być potęgą dwójki" }
        require(overlap >= 0.0 && overlap < 1.0)
        // A too-short input returns an all-zero spectrum of segN/2 bins rather than failing.
        if (samples.size < segN) return DoubleArray(segN / 2)
        // segN=256 with overlap 0.5 gives a step of 128. coerceAtLeast(1) stops an overlap close
        // to 1 from truncating to 0 and looping forever.
        val step = ((1.0 - overlap) * segN).toInt().coerceAtLeast(1)
        val window = hann(segN)
        var avg = DoubleArray(segN / 2)
        var count = 0
        var start = 0
        // Trailing samples that do not fill a whole block are ignored.
        while (start + segN <= samples.size) {
            var sum = 0.0
            for (i in 0 until segN) sum += samples[start + i]
            val m = sum / segN  // średnia bloku (usunięcie składowej stałej)
            val frame = DoubleArray(segN) { i -> (samples[start + i] - m) * window[i] }
            val mag = fftMagnitude(frame)
            for (i in avg.indices) avg[i] += mag[i] * mag[i]
            count++
            start += step
        }
        if (count == 0) return avg
        for (i in avg.indices) avg[i] = sqrt(avg[i] / count)  // power->RMS
        return avg
    }

    /**
     * Próg CFAR — średnia komórek treningowych w odległości
     * guard+1..guard+train od [idx] po obu stronach, pomnożona przez alpha.
     *
     * Komórki poza `spectrum.indices` są pomijane — suma i mianownik
     * obejmują tylko poprawne indeksy. Gdy nie ma żadnej komórki (lub
     * widmo jest puste), zwraca Double.MAX_VALUE.
     */
    fun cfarThreshold(spectrum: DoubleArray, idx: Int, guard: Int = 2, train: Int = 12, alpha: Double = 4.0): Double {
        if (spectrum.isEmpty()) return Double.MAX_VALUE
        var sum = 0.0; var n = 0
        for (sign in intArrayOf(-1, 1)) {
            // Skips idx and its guard cells on each side. With idx=20, guard=2 and train=12, the
            // cells are 6..17 and 23..34. Near the edges fewer cells are averaged.
            for (k in (guard + 1)..(guard + train)) {
                val pos = idx + sign * k
                if (pos !in spectrum.indices) continue
                sum += spectrum[pos]
                n++
            }
        }
        // MAX_VALUE makes cfarDetect return false when there are no reference cells.
        if (n == 0) return Double.MAX_VALUE
        return alpha * (sum / n)
    }

    /**
     * Czy bin idx przekracza próg CFAR? Zwraca false dla indeksu poza
     * zakresem.
     */
    fun cfarDetect(spectrum: DoubleArray, idx: Int, guard: Int = 2, train: Int = 12, alpha: Double = 4.0): Boolean {
        if (idx !in spectrum.indices) return false
        // Strict comparison, so a bin exactly at the threshold is not a detection.
        return spectrum[idx] > cfarThreshold(spectrum, idx, guard, train, alpha)
    }

    /**
     * Mediana. Niemutowalna (kopiuje przez `sortedArray`).
     */
    fun median(values: DoubleArray): Double {
        if (values.isEmpty()) return 0.0
        val s = values.sortedArray()
        val mid = s.size / 2
        // An even size averages the two middle values, e.g. [1,2,3,4] gives 2.5.
        return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2.0
    }

    /**
     * Median Absolute Deviation — skalowana (×1.4826 ≈ σ dla rozkładu normalnego).
     * Edge: empty → 0.
     */
    fun mad(values: DoubleArray): Double {
        if (values.isEmpty()) return 0.0
        val med = median(values)
        val absDev = DoubleArray(values.size) { i -> abs(values[i] - med) }
        return median(absDev) * 1.4826
    }

    /**
     * Robust z-score. Edge: jeśli MAD ~ 0 (constant input), zwraca
     * 0 (nie ma co normalizować — wszystko takie samo).
     */
    fun robustZ(value: Double, values: DoubleArray): Double {
        val m = mad(values)
        if (m < 1e-12) return 0.0
        return (value - median(values)) / m
    }

    /**
     * Krok EMA — alpha w (0, 1]. Alpha bliżej 1 = szybka reakcja,
     * bliżej 0 = silne wygładzanie. Gdy poprzednia wartość nie jest
     * skończona, zwraca próbkę.
     */
    fun ema(previous: Double, sample: Double, alpha: Double): Double {
        require(alpha > 0.0 && alpha <= 1.0) { "alpha musi być w (0, 1], dostało $alpha" }
        // A non-finite sample throws, but a non-finite previous value restarts from the sample.
        // Ema relies on this to seed from NaN.
        require(sample.isFinite()) { "próbka EMA musi być skończona" }
        if (!previous.isFinite()) return sample
        // For example, previous 10, sample 20 and alpha 0.25 give 12.5.
        return previous + alpha * (sample - previous)
    }

    /**
     * Prominencja szczytu — wysokość szczytu ponad wyższe z minimów po
     * obu stronach (wartości nieskończone i NaN pomijane). Gdy po którejś
     * stronie nie ma skończonej wartości, indeks jest poza zakresem albo
     * szczyt nie jest skończony, zwraca 0.
     */
    fun peakProminence(window: DoubleArray, index: Int): Double {
        if (index !in window.indices) return 0.0
        val peak = window[index]
        if (!peak.isFinite()) return 0.0
        // Minimum po każdej stronie szczytu
        val leftMin = (0 until index).map { i -> window[i] }.filter { it.isFinite() }.minOrNull() ?: Double.POSITIVE_INFINITY
        val rightMin = ((index + 1) until window.size).map { i -> window[i] }.filter { it.isFinite() }.minOrNull() ?: Double.POSITIVE_INFINITY
        // A peak at either end has no values on one side, so it returns 0.
        if (leftMin == Double.POSITIVE_INFINITY || rightMin == Double.POSITIVE_INFINITY) return 0.0
        return peak - maxOf(leftMin, rightMin)
    }

    /**
     * Liczba bitów rozdzielczości zyskanych z oversamplingu o krotności n —
     * każde czterokrotne nadpróbkowanie daje 1 bit (log4 n). Dla n < 2 zwraca 0.
     */
    fun oversamplingBits(n: Int): Double {
        if (n < 2) return 0.0
        // For example, n=16 gives 2 bits and n=2 gives 0.5.
        return ln(n.toDouble()) / ln(4.0)
    }

    /**
     * RMS — pierwiastek średniej kwadratów. Empty → 0. Niemutowalna.
     */
    fun rms(values: DoubleArray): Double {
        if (values.isEmpty()) return 0.0
        var sum = 0.0
        for (v in values) sum += v * v
        return sqrt(sum / values.size)
    }

}
