package com.altatix.client.response.cloud

/** One resource in the common shape; [opens] when it can be browsed into. */
data class CloudResourceResponse(
    val id: String,
    val name: String,
    val kind: String,
    val region: String?,
    val state: String? = null,
    val details: Map<String, String> = emptyMap(),
    val opens: Boolean = false,
)
