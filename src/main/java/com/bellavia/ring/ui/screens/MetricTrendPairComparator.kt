/*
 * Orders pairs by their Long first component only, ignoring the second value.
 */
package com.bellavia.ring.ui.screens

class MetricTrendPairComparator<T : Pair<Long, *>> : Comparator<T> {
    public override fun compare(a: T, b: T): Int {
        return kotlin.comparisons.compareValues(a.component1(), b.component1())
    }
}
