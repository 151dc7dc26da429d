package com.altatix.cloud.provider.aws

// Orders points by their first value, the time.
class PointOrder : Comparator<Pair<Long, Double>> {
    override fun compare(a: Pair<Long, Double>, b: Pair<Long, Double>): Int =
        compareValues(a.first, b.first)
}
