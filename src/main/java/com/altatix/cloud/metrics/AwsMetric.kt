/*
 * Names a metric by namespace, metric name and dimension names, with optional region and fixed
 * values.
 */
package com.altatix.cloud.metrics

data class AwsMetric(
  val namespace: String,
  val metric: String,
  val dimensions: List<String>,
  val region: String? = null,
  val fixed: Map<String, String> = emptyMap(),
) : MetricSource
