/*
 * Pairs an evidence class with an integer confidence and the text reasons behind it.
 */
package com.syvalin.analyzer.engine

data class BleClassification(
    val evidenceClass: BleEvidenceClass,
    val confidence: Int,
    val reasons: List<String>
)
