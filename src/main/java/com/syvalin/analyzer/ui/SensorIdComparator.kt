/*
 * Orders sensor readings by ascending sensorId using compareValues, and readings with equal ids
 * compare as equal.
 */
package com.syvalin.analyzer.ui

import com.syvalin.analyzer.engine.SensorReading

internal class SensorIdComparator : Comparator<SensorReading> {
    override fun compare(
        o1: SensorReading,
        o2: SensorReading
    ): Int = compareValues(o1.sensorId, o2.sensorId)
}
