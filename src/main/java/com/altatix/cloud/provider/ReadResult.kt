package com.altatix.cloud.provider

/** The result of one direct read, with the next-page token and the names of what was left out. */
data class ReadResult(
    val operation: String,
    val value: Any?,
    val next: String?,
    val hidden: List<String>,
)
