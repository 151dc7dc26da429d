package com.altatix.client.response.cloud.board

/** A board read over one window: its bounds, the period of a point in seconds, and each panel's answer. */
data class CloudBoardReadResponse(
    val board: String?,
    val from: Long,
    val to: Long,
    val period: Int,
    val panels: List<CloudPanelReadResponse>,
    val readAt: Long,
)
