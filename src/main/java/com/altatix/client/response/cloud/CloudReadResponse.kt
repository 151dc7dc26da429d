package com.altatix.client.response.cloud

/** The answer of one read-only call, with the fields [hidden] because they can hold a secret. */
data class CloudReadResponse(
    val operation: String,
    val region: String?,
    val result: Any?,
    val next: String?,
    val hidden: List<String>,
)
