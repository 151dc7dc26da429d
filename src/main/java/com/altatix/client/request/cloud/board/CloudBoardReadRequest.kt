package com.altatix.client.request.cloud.board

/** An unsaved board read from its own [panels]; the last hour with the day before when left out. */
data class CloudBoardReadRequest(
    val panels: List<CloudPanelRequest>,
    val window: CloudBoardWindow? = null,
    val baseline: Boolean? = null,
)
