package com.altatix.client.response.cloud

/** One log line: when ([at], epoch ms), its text, where it came from and its level. */
data class CloudLogLineResponse(
    val at: Long,
    val message: String,
    val source: String,
    val level: String,
)
