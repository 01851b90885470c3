/*
 * Immutable snapshot of one sensor measurement: a nullable value with unit and status, optional
 * detail and diagnostic identifiers, evidence, and a timestamp taken at construction.
 */
package com.syvalin.analyzer.engine

data class SensorReading(
        val sensorId: String,
        val category: SensorCategory,
        val label: String,
        val value: Double?,
        val unit: String,
        val status: ReadingStatus,
        val detail: String? = null,
        val timestamp: Long = System.currentTimeMillis(),
        val diagnosticCode: String? = null,
        val diagnosticId: String? = null,
        val evidence: MeasurementEvidence = MeasurementEvidence()
)
