/*
 * Ranks detections by order, with 0 the most severe; only CRITICAL and HIGH count as alerts.
 */
package com.syvalin.analyzer.engine

enum class DetectionPriority(val label: String, val order: Int) {
  CRITICAL("KRYTYCZNE", 0), HIGH("WYSOKIE", 1), MEDIUM("ŚREDNIE", 2), LOW("NISKIE", 3), NONE("", 4);
  val isAlert get() = this == CRITICAL || this == HIGH
}
