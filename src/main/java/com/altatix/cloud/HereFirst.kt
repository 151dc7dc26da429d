package com.altatix.cloud

import com.altatix.cloud.store.StoredConnection

/**
 * Orders connections whose root equals [here] before all others. Connections that compare
 * equal keep their relative order, since the sort is stable.
 */
class HereFirst(private val here: String) : Comparator<StoredConnection> {
  /**
   * With a here and b not, compareValues(false, true) is -1, so a sorts first.
   */
  override fun compare(a: StoredConnection, b: StoredConnection) = compareValues(b.root == here, a.root == here)
}
