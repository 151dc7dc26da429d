package com.altatix.client.response.cloud

/** Every resource of one service in one region, or why it could not be read ([state], [detail]). */
data class CloudInventoryResponse(
    val connection: String,
    val provider: String,
    val service: String,
    val label: String,
    val region: String?,
    /** allowed, denied, not-enabled or failed. */
    val state: String,
    val detail: String?,
    val resources: List<CloudResourceResponse>,
    val calls: List<String>,
    val readAt: Long,
)
