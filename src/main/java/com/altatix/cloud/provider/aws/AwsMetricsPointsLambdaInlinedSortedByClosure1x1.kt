package com.altatix.cloud.provider.aws

// Orders points by their first value, the time.
class AwsMetricsPointsLambdaInlinedSortedByClosure1x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).first as Long?, (b as Pair<*, *>).first as Long?)
}
