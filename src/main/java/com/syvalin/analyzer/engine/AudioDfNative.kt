package com.syvalin.analyzer.engine

/**
 * Cienki JNI-most do natywnego modułu (libaudio_df.so).
 *
 * Failsafe: gdy .so nie załadowało się lub wywołanie dało wyjątek,
 * [scan] zwraca [NO_MEASUREMENT].
 */
object AudioDfNative {

    /** Brak pomiaru. */
    const val NO_MEASUREMENT = -1.0

    /**
     * Runs once when the object initializes. A load failure is recorded here instead of being
     * thrown.
     */
    private val loaded: Boolean = runCatching {
        System.loadLibrary("audio_df")
    }.isSuccess

    val isAvailable: Boolean get() = loaded

    /**
     * Wynik dla planarnej tablicy PCM (kanał po kanale,
     * [nChannels] kanałów x [frames] próbek), lub [NO_MEASUREMENT].
     */
    fun scan(channels: DoubleArray, nChannels: Int, frames: Int): Double {
        if (!loaded || nChannels <= 0 || frames <= 0) return NO_MEASUREMENT
        // The native side is never given a size larger than the array actually holds.
        if (channels.size < nChannels * frames) return NO_MEASUREMENT
        return try {
            scanNative(channels, nChannels, frames)
        } catch (_: Throwable) {
            NO_MEASUREMENT
        }
    }

    /** Wersja modułu, "niedostepny" bez biblioteki lub "blad" przy błędzie. */
    fun version(): String = if (!loaded) "niedostepny" else try {
        versionNative()
    } catch (_: Throwable) {
        "blad"
    }

    private external fun scanNative(channels: DoubleArray, nChannels: Int, frames: Int): Double
    private external fun versionNative(): String
}
