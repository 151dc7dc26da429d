package com.altatix.client.request.cloud.board

import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest

/** Resources, logs or metrics ([of]) split into parts [by] something. */
data class BreakdownPanelSpec(
    val connection: String,
    val region: String? = null,
    val of: String,
    val by: String? = null,
    val service: String? = null,
    val logs: CloudLogsRequest? = null,
    val metrics: CloudMetricsRequest? = null,
) : CloudPanelSpec
