package com.altatix.cloud.provider.azure

/** Orders pairs by their Long first component, ascending. */
class PointOrder : Comparator<Pair<Long, Double>> {
  override fun compare(a: Pair<Long, Double>, b: Pair<Long, Double>): Int =
    compareValues(a.first, b.first)
}
