package com.altatix.client.response.cloud.board

import com.altatix.client.request.cloud.board.CloudBoardWindow

/** A saved board with its panels. */
data class CloudBoardResponse(
    val id: String,
    val root: String,
    val name: String,
    val window: CloudBoardWindow,
    val baseline: Boolean,
    val panels: List<CloudPanelResponse>,
    val createdAt: Long,
    val updatedAt: Long,
)
