package com.altatix.client.response.cloud

/**
 * What a file of the open folder says about where it deploys, at [file] (relative to the folder)
 * line [line]: the [identifier] of an account (project, subscription), [region] or [profile] it names.
 */
data class CloudClueResponse(
    val provider: String,
    val kind: String,
    val summary: String,
    val file: String,
    val line: Int,
    val identifier: String? = null,
    val region: String? = null,
    val profile: String? = null,
)
