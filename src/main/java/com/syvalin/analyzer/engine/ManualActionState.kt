package com.syvalin.analyzer.engine

/**
 * A manual step is waiting, confirmed by the user, or skipped.
 */
enum class ManualActionState { WAITING, USER_CONFIRMED, SKIPPED }
