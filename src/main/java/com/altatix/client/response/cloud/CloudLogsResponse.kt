package com.altatix.client.response.cloud

import com.altatix.client.request.cloud.CloudLogsRequest

/** The log lines read over a window, counted by level and grouped by shape, most first. */
data class CloudLogsResponse(
    val context: String,
    val title: String,
    val from: Long,
    val to: Long,
    val streams: List<String>,
    val lines: List<CloudLogLineResponse>,
    val levels: Map<String, Double>,
    val shapes: List<CloudLogShapeResponse>,
    val filter: String?,
    /** The next page's token; null on the last page. */
    val next: String? = null,
    val calls: List<String>,
    val askedAt: Long,
    val request: CloudLogsRequest,
    val source: String,
)
