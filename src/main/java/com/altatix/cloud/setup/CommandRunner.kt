package com.altatix.cloud.setup

import com.altatix.cloud.CloudException
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import java.nio.file.Path
import kotlin.time.Duration

/**
 * Runs `aws`, `gcloud`, `az`.
 *
 * This object's whole job is to turn **"the tool does not exist"** into a clear,
 * human message - not a raw "Cannot run program `gcloud`". It never throws for
 * a non-zero exit; the caller decides whether a failure is an error or just an answer.
 */
internal class CommandRunner(
    private val tools: Tools,
    private val processes: Processes = LocalProcesses(),
) {
    /**
     * Run [tool] with [args] and return what it printed.
     *
     * @throws CloudException with status 424 if the tool is not installed or
     *   cannot be started, or 504 if it does not finish within [timeout].
     */
    suspend fun run(tool: String, args: List<String>, timeout: Duration): CommandResult {
        // A tool with no INSTALL entry gets no hint, and trim() drops the space left after the
        // sentence.
        val binary = tools.find(tool) ?: throw CloudException(
            status = 424,
            message = "The `$tool` command is not installed on this machine. ${INSTALL[tool].orEmpty()}".trim(),
        )

        // A non-zero exit is not an error here; it comes back in CommandResult for the caller to
        // judge.
        return try {
            val result = processes.run(
                ProcessSpec(listOf(binary.toString()) + args),
                timeout = timeout,
            )
            CommandResult(result.exitCode, result.output, result.errors)
        } catch (e: ProcessFailure.TimedOut) {
            // Only the first argument is named, so a timeout of `gcloud auth login` reads as
            // "`gcloud auth`". The time is cut to whole seconds: a 1.5 s timeout shows as "1 s".
            throw CloudException(
                status = 504,
                message = "`$tool ${args.firstOrNull().orEmpty()}` did not finish within ${timeout.inWholeSeconds} s.",
            )
        } catch (e: ProcessFailure.NotStarted) {
            // The tool was found above, so this is the exotic case
            throw CloudException(424, "Could not start `$tool`: ${e.cause?.message}")
        }
    }

    /**
     * Blocking form of [run]: run [tool] with [args] and return both output streams.
     */
    fun call(tool: String, args: List<String>, timeout: Duration): CommandResult =
        runTool(tool, args, timeout) { processes.call(it, timeout) }

    /**
     * Shares the lookup and error mapping with call(). Being inline, [ask] may be a blocking call.
     */
    private inline fun runTool(
        tool: String,
        args: List<String>,
        timeout: Duration,
        ask: (ProcessSpec) -> ProcessResult,
    ): CommandResult {
        val binary = tools.find(tool) ?: throw CloudException(
            status = 424,
            message = "The `$tool` command is not installed on this machine. ${INSTALL[tool].orEmpty()}".trim(),
        )
        return try {
            val result = ask(ProcessSpec(listOf(binary.toString()) + args))
            CommandResult(result.exitCode, result.output, result.errors)
        } catch (e: ProcessFailure.TimedOut) {
            throw CloudException(
                status = 504,
                message = "`$tool ${args.firstOrNull().orEmpty()}` did not finish within ${timeout.inWholeSeconds} s.",
            )
        } catch (e: ProcessFailure.NotStarted) {
            // If the failure has no cause, the message ends in "null".
            throw CloudException(424, "Could not start `$tool`: ${e.cause?.message}")
        }
    }

    /**
     * Keys must match the tool name passed in exactly. Any other name gets no install hint.
     */
    private companion object {
        /** The install page for each tool, in case a person needs to do it themselves. */
        val INSTALL: Map<String, String> = mapOf(
            "aws" to "Install the AWS CLI: https://aws.amazon.com/cli/",
            "gcloud" to "Install the Google Cloud CLI: https://cloud.google.com/sdk/docs/install",
            "az" to "Install the Azure CLI: https://learn.microsoft.com/cli/azure/install-azure-cli",
        )
    }
}
