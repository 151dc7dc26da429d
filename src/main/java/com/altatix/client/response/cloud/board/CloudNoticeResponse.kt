package com.altatix.client.response.cloud.board

/** Something worth a look in one series: its [kind], since when, why, and how sure. */
data class CloudNoticeResponse(
    val kind: String,
    val signal: String,
    val resource: String,
    val region: String?,
    val since: Long,
    val why: String,
    val confidence: String,
)
