/*
 * Pairs the sources involved in a finding with text explaining it.
 */
package com.syvalin.analyzer.engine

data class CorrelationFinding(val sources: List<String>, val explanation: String)
