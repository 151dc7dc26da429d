package com.altatix.client.response.cloud

/**
 * One line of a chart: a signal of one resource, its points ([timestamps] in epoch ms, [values]),
 * the same window a day earlier ([baselineTimestamps], [baselineValues]) and a sentence on it.
 */
data class CloudSeriesResponse(
    val signal: String,
    val label: String,
    val resource: String,
    val region: String?,
    val unit: String,
    val stat: String,
    val timestamps: List<Long>,
    val values: List<Double>,
    val baselineTimestamps: List<Long>,
    val baselineValues: List<Double>,
    val summary: String,
    val icon: String?,
)
