package com.syvalin.analyzer.ui

/**
 * Znacznik sygnału na radarze obserwacji.
 *
 * - [angle] Kąt w radianach (stały, z hasha aliasu).
 * - [radius] Odległość od środka jako ułamek promienia radaru; bliżej środka = mocniejszy sygnał.
 * - [level] "warn" albo "ok" — wybiera tylko kolor znacznika.
 * - [strength] Liczba zapisanych pomiarów sygnału urządzenia.
 */
data class RadarMark(val angle: Float, val radius: Float, val level: String, val strength: Int)
