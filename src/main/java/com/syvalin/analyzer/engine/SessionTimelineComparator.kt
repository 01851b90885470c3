package com.syvalin.analyzer.engine

import kotlin.comparisons.compareValues

class SessionTimelineComparator<T> : Comparator<Any> {
    /**
     * Ascending by the Long first element; any other element type throws ClassCastException.
     */
    override fun compare(o1: Any, o2: Any): Int = compareValues((o1 as Pair<*, *>).first as Long, (o2 as Pair<*, *>).first as Long)
}
