package com.altatix.cloud.setup

import com.altatix.cloud.CloudEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Whether the cloud CLIs are installed, found on `PATH` and the usual
 * directories a package manager would drop them into.
 *
 * It can only speak to what is installed, never to signed-in.
 *
 * Takes a [CloudEnvironment] rather than the live shell, so the resolution can
 * run against any `PATH` and home directory.
 */
class Tools(private val environment: CloudEnvironment) {

    /** Where [tool] resolves to an executable file, or null. */
    fun find(tool: String): Path? {
        require(tool in KNOWN) { "Not a cloud tool: $tool" }
        val names = if (environment.isWindows) {
            // The first candidate found wins.
            listOf("$tool.cmd", "$tool.exe", tool)
        } else {
            listOf(tool)
        }
        return dirs()
            .asSequence()
            .flatMap { dir -> names.asSequence().map { dir.resolve(it) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    /** Install state for every tool we know about. */
    fun installed(): Map<String, Boolean> =
        KNOWN.associateWith { find(it) != null }

    private fun dirs(): List<Path> {
        val path = environment.env["PATH"].orEmpty()
            .split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .map(Path::of)

        val usual = listOf(
            // Homebrew: Apple silicon, then Intel.
            Path.of("/opt/homebrew/bin"),
            Path.of("/usr/local/bin"),
            Path.of("/usr/bin"),
            // Google Cloud SDK in the home directory.
            environment.home.resolve("google-cloud-sdk").resolve("bin"),
            // User-local binaries.
            environment.home.resolve(".local").resolve("bin"),
        )

        // Inherited `PATH` first, then the usual directories as the fallback.
        return (path + usual).distinct()
    }

    companion object {
        /** The CLIs [find] accepts. */
        val KNOWN = listOf("aws", "gcloud", "az")
    }
}
