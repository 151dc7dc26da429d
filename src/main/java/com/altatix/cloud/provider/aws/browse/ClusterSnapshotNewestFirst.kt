/*
 * Comparator for descending RDS cluster snapshot creation time.
 */
package com.altatix.cloud.provider.aws.browse

import software.amazon.awssdk.services.rds.model.DBClusterSnapshot

// Newest cluster snapshot first.
class ClusterSnapshotNewestFirst : Comparator<DBClusterSnapshot> {
  /**
   * Swapped arguments reverse the natural order; a null time compares lowest, so undated snapshots
   * sort last.
   */
  override fun compare(a: DBClusterSnapshot, b: DBClusterSnapshot): Int =
    compareValues(b.snapshotCreateTime(), a.snapshotCreateTime())
}
