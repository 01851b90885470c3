package com.syvalin.analyzer.engine

class SessionTimelineComparator : Comparator<Pair<Long, *>> {
    /**
     * Ascending by the Long first element.
     */
    override fun compare(o1: Pair<Long, *>, o2: Pair<Long, *>): Int = compareValues(o1.first, o2.first)
}
