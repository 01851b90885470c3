package com.syvalin.analyzer.engine

import kotlin.comparisons.compareValues

class NetworkMapComparator<T> : Comparator<Any> {
    /**
     * Strongest RSSI first; a missing RSSI counts as Int.MIN_VALUE and sorts last.
     */
    override fun compare(o1: Any, o2: Any): Int = compareValues(((o2 as ObservedDevice).observation.rssiDbm ?: Int.MIN_VALUE), ((o1 as ObservedDevice).observation.rssiDbm ?: Int.MIN_VALUE))
}
