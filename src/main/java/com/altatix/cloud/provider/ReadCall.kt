package com.altatix.cloud.provider

/** One direct call of the cloud's own API. */
data class ReadCall(
    val region: String?,
    val service: String? = null,
    val operation: String? = null,
    val params: Map<String, Any> = emptyMap(),
    val next: String? = null,
    /** The object a read-object step opens. */
    val path: String? = null,
)
