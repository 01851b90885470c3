/*
 * Orders numbers ascending by truncated Int value, so 2.1 and 2.9 tie.
 */
package com.syvalin.analyzer.engine

class ChannelSpectrumComparator : Comparator<Number> {
    override fun compare(o1: Number, o2: Number): Int = compareValues(o1.toInt(), o2.toInt())
}
