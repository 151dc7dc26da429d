package com.altatix.client.request.cloud.board

/** A new board: its name, window, whether the day before is drawn behind, and its first panels. */
data class CloudBoardCreateRequest(
    val name: String,
    val window: CloudBoardWindow? = null,
    val baseline: Boolean = true,
    val panels: List<CloudPanelRequest> = emptyList(),
)
