package com.altatix.cloud

import com.altatix.cloud.chat.CloudAgentExample
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows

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

    /** A folder of its own for one test (a home, an open folder), with [files] (path under it to content) written into it. */
    fun folder(vararg files: Pair<String, String>): Path {
        val folder = Files.createTempDirectory("folder")
        files.forEach { (path, content) ->
            val file = folder.resolve(path)
            Files.createDirectories(file.parent)
            Files.writeString(file, content)
        }
        return folder
    }

    fun environment(home: Path): CloudEnvironment = CloudEnvironment(home = home, endpoint = endpoint)

    /** The cloud manager as the app builds it (the start's own building), its database and keys file in [home]. */
    fun manager(home: Path, root: Path? = null): DefaultCloudManager = CloudAgentExample.manager(environment(home), root)

    /** What [work] is refused with. */
    fun refused(work: suspend () -> Unit): CloudException = assertThrows<CloudException> { runBlocking { work() } }

    /** An AWS config with one keys profile, `test`, in us-east-1. */
    const val AWS_CONFIG = "[profile test]\nregion = us-east-1\n"
    const val AWS_CREDENTIALS = "[test]\naws_access_key_id = AKIAIOSFODNN7EXAMPLE\n" +
        "aws_secret_access_key = wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY\n"

    /**
     * A kubeconfig of two contexts: `stand`, current, on the stand-in Kubernetes server (`kube.test`) with a token, and
     * `shop-eks`, an EKS cluster (`shop-eks.test`) signed in to with `aws eks get-token`.
     */
    val KUBECONFIG by lazy {
        """
        apiVersion: v1
        kind: Config
        clusters:
        - name: stand
          cluster:
            server: $endpoint/kube.test
        - name: shop-eks
          cluster:
            server: $endpoint/shop-eks.test
        contexts:
        - name: stand
          context:
            cluster: stand
            user: reader
        - name: shop-eks
          context:
            cluster: shop-eks
            user: shop-eks
        current-context: stand
        users:
        - name: reader
          user:
            token: stand-in-token
        - name: shop-eks
          user:
            exec:
              apiVersion: client.authentication.k8s.io/v1beta1
              command: aws
              args: [--region, eu-central-1, eks, get-token, --cluster-name, shop]
        """.trimIndent() + "\n"
    }
}
