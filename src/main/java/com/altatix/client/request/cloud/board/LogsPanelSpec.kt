package com.altatix.client.request.cloud.board

/** Log lines of [groups], narrowed by [text] or the cloud's own [query]. */
data class LogsPanelSpec(
    val connection: String,
    val region: String? = null,
    val groups: List<String> = emptyList(),
    val text: String? = null,
    val query: String? = null,
) : CloudPanelSpec
