package com.altatix.cloud.terraform

import java.nio.file.Path

/**
 * Where a Terraform root's state lives.
 *
 * Sealed so that a `when` over it has to handle every kind of backend.
 *
 * [Elsewhere] is not a failure: it names state that cannot be read off the
 * local disk, together with the reason.
 */
sealed interface StateBackend {
    /** State in a file on the local disk. */
    data class Local(val path: Path) : StateBackend

    /** State in an S3 bucket. */
    data class S3(
        val bucket: String,
        val key: String,
        val region: String? = null,
        val profile: String? = null,
    ) : StateBackend

    /**
     * State exists but is not readable off the local disk.
     *
     * @param type the kind of backend.
     * @param why a sentence explaining the limitation.
     */
    data class Elsewhere(val type: String, val why: String) : StateBackend
}
