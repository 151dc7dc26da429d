package com.altatix.cloud

import com.altatix.cloud.chat.CloudAgentExample
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * The test runs' side of the stand-ins: the cloud stand-in (stubs/cloud) started once per test run on the port that
 * WTFCODE_CLOUD_ENDPOINT names (pom.xml sets it, and puts stubs/bin first on PATH), answering from
 * src/test/resources/answers.
 */
object Stand {
    val endpoint: URI by lazy {
        val endpoint = URI.create(System.getenv("WTFCODE_CLOUD_ENDPOINT"))
        val process = ProcessBuilder("java", "stubs/cloud/CloudStub.java", endpoint.port.toString(), "src/test/resources/answers")
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("listening") == true) { "The cloud stand-in did not start: $line" }
        endpoint
    }

    /** A home of its own for one test, with [files] (path under the home to content) written into it. */
    fun home(vararg files: Pair<String, String>): Path {
        val home = Files.createTempDirectory("home")
        files.forEach { (path, content) ->
            val file = home.resolve(path)
            Files.createDirectories(file.parent)
            Files.writeString(file, content)
        }
        return home
    }

    fun environment(home: Path): CloudEnvironment = CloudEnvironment(home = home, endpoint = endpoint)

    /** The cloud manager as the app builds it (the start's own building), its database and keys file in [home]. */
    fun manager(home: Path, root: Path? = null): DefaultCloudManager = CloudAgentExample.manager(environment(home), root)

    /** An AWS config with one keys profile, `test`, in us-east-1. */
    const val AWS_CONFIG = "[profile test]\nregion = us-east-1\n"
    const val AWS_CREDENTIALS = "[test]\naws_access_key_id = AKIAIOSFODNN7EXAMPLE\n" +
        "aws_secret_access_key = wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY\n"
}
