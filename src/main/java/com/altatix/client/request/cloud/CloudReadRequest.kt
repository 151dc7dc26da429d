package com.altatix.client.request.cloud

/** One read-only call of a cloud's own API: an AWS [operation] of a [service], or a REST [path] to GET. */
data class CloudReadRequest(
    val connection: String,
    val region: String? = null,
    val service: String? = null,
    val operation: String? = null,
    val params: Map<String, Any?> = emptyMap(),
    val next: String? = null,
    val path: String? = null,
)
