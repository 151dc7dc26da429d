package com.altatix.client.response.cloud.board

import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.cloud.CloudMetricsResponse

/** One panel's answer: what its kind reads, or the [error] it could not be read for. */
data class CloudPanelReadResponse(
    val id: String,
    val kind: String,
    val metrics: CloudMetricsResponse? = null,
    val logs: CloudLogsResponse? = null,
    val breakdown: CloudBreakdownResponse? = null,
    val browse: CloudBrowseResponse? = null,
    val notices: List<CloudNoticeResponse> = emptyList(),
    val error: String? = null,
    val readAt: Long,
)
