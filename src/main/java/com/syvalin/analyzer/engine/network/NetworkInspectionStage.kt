/*
 * Stages of an inspection's lifecycle; completion() picks one of five of them as the final
 * outcome.
 */
package com.syvalin.analyzer.engine.network

enum class NetworkInspectionStage {
    NEED_WIFI, READY, VPN_BLOCKED, UNSUPPORTED, RUNNING, COMPLETE,
    NO_RESPONSES, START_FAILED, TIMED_OUT, INTERRUPTED, NETWORK_CHANGED, PARTIAL
}
