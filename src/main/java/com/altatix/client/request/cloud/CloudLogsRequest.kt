package com.altatix.client.request.cloud

/**
 * Log lines of [groups] (CloudWatch log groups, a trailing * for a prefix, or Cloud Logging log names)
 * over the window [last], or [from] and [to], narrowed by [text] or the cloud's own [filter].
 */
data class CloudLogsRequest(
    val connection: String,
    val groups: List<String>,
    val text: String? = null,
    val filter: String? = null,
    val last: String? = null,
    val from: String? = null,
    val to: String? = null,
    val region: String? = null,
    /** Lines read per page. */
    val limit: Int = 1000,
    /** The next page's token, as the last answer gave it. */
    val next: String? = null,
)
