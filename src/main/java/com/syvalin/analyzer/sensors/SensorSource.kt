/*
 * Sensor producers that report availability and feed a Collector between start and stop.
 */
package com.syvalin.analyzer.sensors

import com.syvalin.analyzer.engine.Collector

import kotlinx.coroutines.CoroutineScope

interface SensorSource {
    val id: String
    fun available(): Boolean
    fun start(scope: CoroutineScope, collector: Collector)
    fun stop()
}
