package com.altatix.client.response.cloud.board

import com.altatix.client.request.cloud.board.CloudBoardWindow

/** A board as listed: its name, panel count and window. */
data class CloudBoardSummaryResponse(
    val id: String,
    val name: String,
    val panels: Int,
    val window: CloudBoardWindow,
    val updatedAt: Long,
)
