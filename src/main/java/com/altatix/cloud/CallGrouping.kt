package com.altatix.cloud

import kotlin.collections.Grouping

/**
 * A grouping whose elements are the strings they are keyed by, with the source behind
 * it read on demand.
 */
class CallGrouping(private val source: Iterable<String>) : Grouping<String, String> {
  /**
   * Iterates the source anew on each pass.
   */
  override fun sourceIterator() = source.iterator()
  /**
   * Each string is its own key.
   */
  override fun keyOf(element: String) = element
}
