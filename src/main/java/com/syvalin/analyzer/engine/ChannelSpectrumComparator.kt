package com.syvalin.analyzer.engine

import kotlin.comparisons.compareValues

/**
 * Orders ascending by integer value; fractional parts are truncated before comparing.
 */
class ChannelSpectrumComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int = compareValues((o1 as Number).toInt(), (o2 as Number).toInt())
}
