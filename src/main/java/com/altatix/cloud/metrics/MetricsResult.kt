/*
 * Holds the returned series alongside two plain string lists, `missing` and `calls`.
 */
package com.altatix.cloud.metrics

import com.altatix.client.response.cloud.CloudSeriesResponse

data class MetricsResult(
  val series: List<CloudSeriesResponse>,
  val missing: List<String>,
  val calls: List<String>,
)
