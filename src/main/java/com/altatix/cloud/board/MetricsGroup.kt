package com.altatix.cloud.board

import com.altatix.client.request.cloud.CloudMetricsRequest

/**
 * Panels that share an identical [CloudMetricsRequest] and can be fetched
 * with a single request.
 */
data class MetricsGroup(
    val request: CloudMetricsRequest,
    val panels: List<String>,
)
