package com.altatix.client.request.cloud.board

/** One resource of a [service] opened: its details and what is inside it. */
data class BrowsePanelSpec(
    val connection: String,
    val region: String? = null,
    val service: String,
    val resource: String,
    val name: String? = null,
    val resourceKind: String? = null,
) : CloudPanelSpec
