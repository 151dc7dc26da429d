package com.altatix.cloud.terraform

/**
 * A [StateBackend] plus which workspace it names.
 */
data class StateLocation(
    val backend: StateBackend,
    /** The workspace the state belongs to. */
    val workspace: String,
    /** Display string of where the backend was found. */
    val foundIn: String,
)
