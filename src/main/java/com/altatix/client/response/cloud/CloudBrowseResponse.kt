package com.altatix.client.response.cloud

/** One opened resource: its [details] and the [entries] inside it, paged by [next]. */
data class CloudBrowseResponse(
    val kind: String,
    val name: String,
    val region: String?,
    val path: String?,
    val details: Map<String, String>,
    val entries: List<CloudResourceResponse>,
    val next: String?,
    val note: String?,
    val calls: List<String>,
)
