/*
 * Ranks devices by descending RSSI; a missing RSSI counts as Int.MIN_VALUE and sorts last.
 */
package com.syvalin.analyzer.engine

class SignalRankingComparator : Comparator<ObservedDevice> {
    override fun compare(o1: ObservedDevice, o2: ObservedDevice): Int = compareValues(o2.observation.rssiDbm ?: Int.MIN_VALUE, o1.observation.rssiDbm ?: Int.MIN_VALUE)
}
