package com.altatix.client.response.cloud

import com.altatix.client.request.cloud.CloudMetricsRequest

/** The series read over [from]..[to] (epoch ms) at one point per [period] seconds, and what has no line. */
data class CloudMetricsResponse(
    val title: String,
    val from: Long,
    val to: Long,
    val period: Int,
    val series: List<CloudSeriesResponse>,
    val missing: List<String>,
    val calls: List<String>,
    val readAt: Long,
    val request: CloudMetricsRequest,
)
