/*
 * Orders DB instances so that any identifier in the writer set comes before the rest.
 */
package com.altatix.cloud.provider.aws.browse

import software.amazon.awssdk.services.rds.model.DBInstance

// Writer instance first, then readers.
class WriterFirst(private val writer: Set<String>) : Comparator<DBInstance> {
  /**
   * Booleans compare false before true, so a set member (false) precedes a non-member; two
   * members, or two non-members, compare equal.
   */
  override fun compare(a: DBInstance, b: DBInstance): Int = compareValues(
    a.dbInstanceIdentifier() !in writer,
    b.dbInstanceIdentifier() !in writer,
  )
}
