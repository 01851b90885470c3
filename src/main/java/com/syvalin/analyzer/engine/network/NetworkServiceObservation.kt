/*
 * One discovered service: sanitized name and type, first and last seen times, its resolved
 * endpoint if any, and whether it was still present when last seen.
 */
package com.syvalin.analyzer.engine.network

data class NetworkServiceObservation(
    val id: String,
    val name: String,
    val type: String,
    val firstObservedMs: Long,
    val lastObservedMs: Long,
    val addresses: List<String> = emptyList(),
    val port: Int? = null,
    val presentAtEnd: Boolean = true,
)
