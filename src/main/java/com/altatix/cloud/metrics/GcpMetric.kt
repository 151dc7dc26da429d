/*
 * Names a metric by type, resource label and aligner, with optional reducer and filter.
 */
package com.altatix.cloud.metrics

data class GcpMetric(
  val type: String,
  val resourceLabel: String,
  val aligner: String,
  val reducer: String? = null,
  val filter: String? = null,
) : MetricSource
