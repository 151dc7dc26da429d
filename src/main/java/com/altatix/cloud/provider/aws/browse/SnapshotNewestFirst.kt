/*
 * Comparator for descending RDS instance snapshot creation time.
 */
package com.altatix.cloud.provider.aws.browse

import software.amazon.awssdk.services.rds.model.DBSnapshot

// Newest instance snapshot first.
class SnapshotNewestFirst : Comparator<DBSnapshot> {
  /**
   * The arguments are swapped for descending order; snapshots with a null time end up last.
   */
  override fun compare(a: DBSnapshot, b: DBSnapshot): Int =
    compareValues(b.snapshotCreateTime(), a.snapshotCreateTime())
}
