/*
 * Works out where the AWS, gcloud and Azure command-line tools keep their config and credentials.
 * An environment variable can override each path, and otherwise it falls back to folders under
 * home. Every path is a getter, so it is recomputed from env and home on each read. Passing home,
 * env or endpoint replaces the process defaults.
 */
package com.altatix.cloud

import java.net.URI
import java.nio.file.Path

/**
 * The endpoint default reads the env parameter, so a caller-supplied env map also decides the
 * endpoint, while home always reads the real process environment.
 */
data class CloudEnvironment(
    val home: Path =
        System.getenv("WTFCODE_CLOUD_HOME")
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: Path.of(System.getProperty("user.home")),
    val env: Map<String, String> = System.getenv(),
    val endpoint: URI? = env["WTFCODE_CLOUD_ENDPOINT"]?.takeIf { it.isNotBlank() }?.let { URI.create(it) },
) {
    val awsConfigFile: Path get() = env["AWS_CONFIG_FILE"]?.let { Path.of(it) }
        ?: home.resolve(".aws").resolve("config")
    val awsCredentialsFile: Path get() = env["AWS_SHARED_CREDENTIALS_FILE"]?.let { Path.of(it) }
        ?: home.resolve(".aws").resolve("credentials")
    val awsSsoCache: Path get() = home.resolve(".aws").resolve("sso").resolve("cache")

    // With no CLOUDSDK_CONFIG, APPDATA is used only when isWindows, giving <APPDATA>/gcloud;
    // otherwise ~/.config/gcloud.
    val gcloudConfigDir: Path get() = env["CLOUDSDK_CONFIG"]?.let { Path.of(it) }
        ?: env["APPDATA"]?.takeIf { isWindows }?.let { Path.of(it).resolve("gcloud") }
        ?: home.resolve(".config").resolve("gcloud")

    val azureConfigDir: Path get() = env["AZURE_CONFIG_DIR"]?.let { Path.of(it) }
        ?: home.resolve(".azure")

    val isWindows: Boolean get() = System.getProperty("os.name").orEmpty().lowercase().contains("win")

    // With an endpoint set, the request goes to "<endpoint>/<host><path>?<query>" instead of the real host.
    fun rest(url: String): URI {
        val target = URI.create(url)
        val endpoint = endpoint ?: return target
        val query = target.rawQuery?.let { "?$it" }.orEmpty()
        return URI.create(
            "${endpoint.toString().trimEnd('/')}/${target.host}${target.rawPath}$query",
        )
    }
}
