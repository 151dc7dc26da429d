package com.altatix.client.request.cloud

/** How resources, log lines or metrics ([of]) split [by] a field; [logs] and [metrics] say what is read. */
data class CloudBreakdownRequest(
    val connection: String,
    val of: String,
    val by: String?,
    val service: String?,
    val region: String?,
    val logs: CloudLogsRequest?,
    val metrics: CloudMetricsRequest?,
)
