package com.altatix.cloud.logs

import java.time.Instant

/**
 * One logs read: the [groups] to read (a trailing `*` for every group starting so), a phrase every
 * line must hold ([text]) or the cloud's own [filter], the window, the lines asked for and the
 * [next] page's token.
 */
data class LogsQuery(
    val groups: List<String>,
    val text: String?,
    val filter: String?,
    val from: Instant,
    val to: Instant,
    val limit: Int,
    val next: String?,
)
