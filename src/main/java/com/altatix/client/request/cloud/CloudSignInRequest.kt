package com.altatix.client.request.cloud

/** Runs the sign-in command of the sign-in [ref] of [provider]. */
data class CloudSignInRequest(
    val provider: String,
    val ref: String,
)
