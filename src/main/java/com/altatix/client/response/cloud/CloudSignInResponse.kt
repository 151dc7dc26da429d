package com.altatix.client.response.cloud

/** How a sign-in command ended: [ok], and what the command said. */
data class CloudSignInResponse(
    val provider: String,
    val ref: String,
    val ok: Boolean,
    val output: String,
)
