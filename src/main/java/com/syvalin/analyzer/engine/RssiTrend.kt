package com.syvalin.analyzer.engine

/** Kierunek zmian RSSI w kolejnych próbkach skanu toru sieci. */
enum class RssiTrend(val label: String) {
    RISING("sygnał rośnie — możliwe zbliżanie"),
    FALLING("sygnał maleje — możliwe oddalanie"),
    STEADY("sygnał w miarę stabilny — obecność w otoczeniu"),
    /**
     * Used when samples are too few to tell rising from falling.
     */
    INSUFFICIENT("za mało odczytów do oceny trendu"),
}
