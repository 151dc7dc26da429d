package com.altatix.cloud.metrics

import java.time.Instant

/**
 * Holds the signals and resources to query over the instant range from `from` to `to`, with a
 * period, region and baseline flag.
 */
data class MetricsQuery(
  val signals: List<Signal>,
  val resources: List<String>,
  val from: Instant,
  val to: Instant,
  val period: Int,
  val region: String,
  val baseline: Boolean,
)
