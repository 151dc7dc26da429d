/*
 * Comparator for descending RDS event date.
 */
package com.altatix.cloud.provider.aws.browse

import software.amazon.awssdk.services.rds.model.Event

// Newest event first.
class EventNewestFirst : Comparator<Event> {
  /**
   * Comparing b to a reverses the order, and events with a null date sort last.
   */
  override fun compare(a: Event, b: Event): Int = compareValues(b.date(), a.date())
}
