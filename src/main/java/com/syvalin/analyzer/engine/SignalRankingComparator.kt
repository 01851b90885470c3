package com.syvalin.analyzer.engine

import kotlin.comparisons.compareValues

class SignalRankingComparator<T> : Comparator<Any> {
    /**
     * Descending RSSI, so the strongest device comes first; missing RSSI sorts last.
     */
    override fun compare(o1: Any, o2: Any): Int = compareValues(((o2 as ObservedDevice).observation.rssiDbm ?: Int.MIN_VALUE), ((o1 as ObservedDevice).observation.rssiDbm ?: Int.MIN_VALUE))
}
