package com.altatix.process

/** A process to run: its [argv], the program first. */
data class ProcessSpec(
    val argv: List<String>,
)
