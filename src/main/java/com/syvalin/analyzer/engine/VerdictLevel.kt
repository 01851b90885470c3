package com.syvalin.analyzer.engine

/** Poziom werdyktu podsumowania. */
enum class VerdictLevel { NOTHING, NOTHING_CLEAN, CHECK, SIGNAL, SIGNALS }
