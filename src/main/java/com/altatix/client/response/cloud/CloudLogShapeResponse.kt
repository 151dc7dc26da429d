package com.altatix.client.response.cloud

/** Log lines of one [shape] (numbers and ids replaced) and [level], [count] of them. */
data class CloudLogShapeResponse(
    val shape: String,
    val level: String,
    val count: Int,
)
