package com.altatix.process

/** What a finished process returned: its exit code, its stdout ([output]) and its stderr ([errors]). */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val errors: String,
)
