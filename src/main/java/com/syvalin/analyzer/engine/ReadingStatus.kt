/*
 * Lifecycle and severity states a sensor reading can carry.
 */
package com.syvalin.analyzer.engine

enum class ReadingStatus { OK, WARNING, CRITICAL, UNAVAILABLE, MEASURING }
