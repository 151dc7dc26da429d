package com.altatix.client.response.cloud

/** How something splits: its [slices] adding up to [total] [unit], drawn as a pie or bar ([view]). */
data class CloudBreakdownResponse(
    val view: String,
    val title: String,
    val unit: String,
    val total: Double,
    val slices: List<CloudSliceResponse>,
    val note: String?,
)
