package com.altatix.client.response.cloud

/** One access check of a connection: a service in a region, and its verdict ([state]) with the cloud's reason. */
data class CloudAccessResponse(
    val label: String,
    val region: String?,
    /** allowed, denied, not-enabled or failed. */
    val state: String,
    val detail: String?,
)
