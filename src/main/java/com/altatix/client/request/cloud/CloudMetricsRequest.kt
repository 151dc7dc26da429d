package com.altatix.client.request.cloud

/**
 * Metrics of a connection: [signals] or a [group] of them, or one raw metric ([namespace], [metric],
 * [stat], [dimensions]), for [resources] (every one when empty), over the window [last], or [from] and
 * [to]. With [baseline] the same window a day earlier is read too.
 */
data class CloudMetricsRequest(
    val connection: String,
    val signals: List<String> = emptyList(),
    val group: String? = null,
    val namespace: String? = null,
    val metric: String? = null,
    val stat: String? = null,
    val dimensions: Map<String, String> = emptyMap(),
    val resources: List<String> = emptyList(),
    val last: String? = null,
    val from: String? = null,
    val to: String? = null,
    val region: String? = null,
    val baseline: Boolean = true,
)
