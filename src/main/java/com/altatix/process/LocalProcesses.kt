package com.altatix.process

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs processes on this machine. Stdin is closed at once; stdout and stderr are read whole,
 * side by side, so neither fills its pipe. A process that outlives its timeout, or whose
 * caller is cancelled, is killed with its descendants.
 */
class LocalProcesses : Processes {

    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult =
        withContext(Dispatchers.IO) {
            val process = try {
                ProcessBuilder(spec.argv).start()
            } catch (e: IOException) {
                throw ProcessFailure.NotStarted(e)
            }
            try {
                process.outputStream.close()
                coroutineScope {
                    val output = async { process.inputStream.bufferedReader().use { it.readText() } }
                    val errors = async { process.errorStream.bufferedReader().use { it.readText() } }
                    val finished = try {
                        runInterruptible { process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
                    } finally {
                        if (process.isAlive) kill(process)
                    }
                    if (!finished) {
                        throw ProcessFailure.TimedOut(
                            "${spec.argv.firstOrNull().orEmpty()} did not finish within ${timeout.inWholeSeconds} s.",
                        )
                    }
                    ProcessResult(process.exitValue(), output.await(), errors.await())
                }
            } finally {
                if (process.isAlive) kill(process)
            }
        }

    private fun kill(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
