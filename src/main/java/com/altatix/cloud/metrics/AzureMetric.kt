/*
 * Names a metric by resource type, metric name and aggregation.
 */
package com.altatix.cloud.metrics

data class AzureMetric(
  val resourceType: String,
  val metric: String,
  val aggregation: String,
) : MetricSource
