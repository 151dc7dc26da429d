package com.altatix.client.response.cloud.board

import com.altatix.client.request.cloud.board.CloudPanelRequest

/** The usual panels of a kind of resource, with a [note] on what was left out. */
data class CloudBoardTemplateResponse(
    val connection: String,
    val service: String,
    val region: String?,
    val panels: List<CloudPanelRequest>,
    val note: String?,
)
