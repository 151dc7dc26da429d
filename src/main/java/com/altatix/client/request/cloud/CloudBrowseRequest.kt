package com.altatix.client.request.cloud

/** One stage of opening a [resource] of a [service], as the inventory listed it. */
data class CloudBrowseRequest(
    val connection: String,
    val service: String,
    val resourceKind: String,
    val resource: String,
    val name: String? = null,
    val region: String? = null,
    /** What the resource was opened from, when listed inside another. */
    val parent: String? = null,
    /** S3: the prefix to list. */
    val path: String? = null,
    val next: String? = null,
)
