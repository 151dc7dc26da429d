package com.altatix.cloud.provider.azure

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Orders pairs by their Long first component, ascending. */
class AzureMetricsMetricsLambdaInlinedSortedByClosure3x1<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int =
    compareValues((a as Pair<*, *>).first as Long, (b as Pair<*, *>).first as Long)
}
