package com.altatix.cloud.setup

/**
 * What a finished command returned: exit code plus captured output, read whole.
 */
internal data class CommandResult(
    val code: Int,
    val out: String,
    val err: String,
) {
    /** The call went through. */
    val ok: Boolean get() = code == 0

    /** What the tool said, for putting in front of a person - stderr if it had any. */
    val said: String
        get() {
            val raw = if (err.isNotBlank()) err else out
            return raw.lines().filter { it.isNotBlank() }.joinToString("\n")
        }
}
