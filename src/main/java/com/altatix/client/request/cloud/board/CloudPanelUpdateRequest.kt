package com.altatix.client.request.cloud.board

/** A change to one panel; what is left null stays. */
data class CloudPanelUpdateRequest(
    val title: String? = null,
    val view: String? = null,
    val spec: CloudPanelSpec? = null,
    val x: Int? = null,
    val y: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
)
