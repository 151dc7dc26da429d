package com.altatix.client.request.cloud.board

/** Where one panel sits on the 12-column grid. */
data class CloudPanelPlace(
    val id: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
