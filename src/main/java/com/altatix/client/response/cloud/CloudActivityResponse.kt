package com.altatix.client.response.cloud

/** One call the module made, as the activity log keeps it. */
data class CloudActivityResponse(
    val id: String,
    val connectionId: String?,
    val provider: String,
    val operation: String,
    val region: String?,
    val at: Long,
    val tookMs: Long,
    val outcome: String,
    val detail: String?,
    val askedBy: String,
)
