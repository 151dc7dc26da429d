package com.altatix.client.request.cloud.board

/** A board's window: a span back ([last], e.g. `1h`), or [from] and [to] in epoch milliseconds. */
data class CloudBoardWindow(
    val last: String? = null,
    val from: Long? = null,
    val to: Long? = null,
)
