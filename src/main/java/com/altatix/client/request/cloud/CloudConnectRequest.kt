package com.altatix.client.request.cloud

/** A connection to keep for the sign-in [ref] of [provider], with [keys] when it signs in with keys. */
data class CloudConnectRequest(
    val provider: String,
    val ref: String,
    val name: String,
    val regions: List<String> = emptyList(),
    /** The Google Cloud project or Azure subscription, when not the sign-in's own. */
    val scope: String? = null,
    val keys: CloudKeysRequest? = null,
)
