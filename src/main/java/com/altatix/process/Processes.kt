package com.altatix.process

import kotlin.time.Duration
import kotlinx.coroutines.runBlocking

/** Runs processes to their end. */
interface Processes {

    /**
     * Runs [spec] and returns its exit code and both output streams, read whole.
     *
     * @throws ProcessFailure.NotStarted if it cannot be started.
     * @throws ProcessFailure.TimedOut if it does not finish within [timeout]; it is then killed.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** Blocking form of [Processes.run]. */
fun Processes.call(spec: ProcessSpec, timeout: Duration): ProcessResult =
    runBlocking { run(spec, timeout) }
