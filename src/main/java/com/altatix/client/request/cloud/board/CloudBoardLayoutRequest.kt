package com.altatix.client.request.cloud.board

/** A new arrangement of a board's panels. */
data class CloudBoardLayoutRequest(
    val panels: List<CloudPanelPlace>,
)
