package com.syvalin.analyzer.engine

// Rytm reklamowania jednego urządzenia. Logika czysta, bez Androida.

/** Streszczenie rytmu nadawania jednego urządzenia. */
data class BleCadence(
    /** Średni odstęp między obserwacjami, sekundy. */
    val meanSeconds: Double,
    /** Regularność odstępów; wyższa wartość = równiejsze nadawanie. */
    val regularity: Double,
    /** Liczba wziętych odstępów. */
    val intervals: Int
) {
    /** True, gdy są co najmniej dwa odstępy, regularność wynosi co najmniej 0,5,
     *  a średni odstęp mieści się w zakresie 0,05–30 s. */
    fun isRegular(): Boolean =
        intervals >= 2 && regularity >= 0.5 && meanSeconds in 0.05..30.0
}
