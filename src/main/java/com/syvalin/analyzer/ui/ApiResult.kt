/*
 * Pairs a numeric status with a message, visible only within this file.
 */
package com.syvalin.analyzer.ui

private data class ApiResult(val status: Int, val message: String)
