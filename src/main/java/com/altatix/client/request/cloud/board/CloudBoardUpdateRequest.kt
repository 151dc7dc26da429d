package com.altatix.client.request.cloud.board

/** A change to a board's name, window or baseline; what is left null stays. */
data class CloudBoardUpdateRequest(
    val name: String? = null,
    val window: CloudBoardWindow? = null,
    val baseline: Boolean? = null,
)
