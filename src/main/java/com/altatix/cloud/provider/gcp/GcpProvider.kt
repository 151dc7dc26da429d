/*
 * Connects the program to Google Cloud: it lists local sign-ins, opens read sessions, checks key
 * files and builds raw metric queries. session picks the token source in a fixed order: a stored
 * key file first, then application-default credentials, then a named gcloud configuration whose
 * token comes from the CLI. Token sources are lazy, so credentials are read and refreshed, or the
 * command run, only when token() is called. Token failures surface as CallFailure 401, while bad
 * input raises CloudException.
 */
package com.altatix.cloud.provider.gcp

import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.CloudException
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.GcpMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.provider.rest.RestClient
import com.altatix.cloud.provider.rest.TokenSource
import com.altatix.cloud.setup.CommandRunner
import com.altatix.cloud.store.StoredConnection
import com.google.auth.oauth2.GoogleCredentials
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

class GcpProvider internal constructor(
    private val environment: CloudEnvironment,
    private val commands: CommandRunner,
) : CloudProvider {
    private val profiles = GcpProfiles(environment)
    private val rest = RestClient(environment)

    override val id = "gcp"
    override val tool = "gcloud"
    override val label = "Google Cloud"

    override val scopeNoun = "Google Cloud project"
    override var regionalMetrics = false
        private set

    override val metricsService = "Cloud Monitoring"
    override val logsService = "Cloud Logging"
    override val keysKind = "service-account"
    /**
     * Only the first component of each GcpProbes.ALL entry is exposed.
     */
    override val probes = GcpProbes.ALL.map { it.first }
    override val fallbackRegion = "us-central1"

    private companion object {
        /**
         * Tokens from the Google auth library are narrowed to this read-only scope, while tokens
         * printed by the CLI are used as the CLI issues them.
         */
        const val SCOPE = "https://www.googleapis.com/auth/cloud-platform.read-only"
    }

    override fun profiles(): List<CloudProfileResponse> {
        return profiles.all()
    }

    override fun signInCommand(profile: CloudProfileResponse): List<String>? {
        // A gcloud profile without a principal gets no command, and neither does any kind other
        // than gcloud or adc.
        return when (profile.kind) {
            "gcloud" -> {
                profile.principal?.let { listOf("auth", "login", it) }
            }

            "adc" -> {
                listOf("auth", "application-default", "login")
            }

            else -> {
                null
            }
        }
    }

    override fun session(connection: StoredConnection, keys: StoredKeys?): ProviderSession {
        // Every session type needs the project, so a missing scope fails with 400 before any
        // credential is touched.
        val project = connection.scope ?: throw CloudException(400, "Say which Google Cloud project to read.")

        // A key file wins: the connection is the project, the key signs the reads.
        val keyFile = keys?.keyFile
        if (keyFile != null) {
            return GcpSession(
                rest,
                library { GoogleCredentials.fromStream(Files.newInputStream(Path.of(keyFile))) },
                project,
                null,
            )
        }

        return when {
            // A credentials file found by profiles takes precedence, and the library's own default
            // lookup is used only when none is found.
            connection.ref == "adc" ->
                GcpSession(
                    rest,
                    library { profiles.adcFile()?.let { GoogleCredentials.fromStream(Files.newInputStream(it)) } ?: GoogleCredentials.getApplicationDefault() },
                    project,
                    null,
                )

            connection.ref.startsWith("gcloud:") -> {
                // For ref "gcloud:work" the token command runs with --configuration=work, and the
                // account is read from that configuration's core section, which may be null.
                val name = connection.ref.removePrefix("gcloud:")
                GcpSession(
                    rest,
                    object : TokenSource { override fun token() = cliToken(listOf("auth", "print-access-token", "--configuration=$name")) },
                    project,
                    known = profiles.configuration(name)?.value("core", "account"),
                )
            }

            else -> {
                throw CloudException(404, "No Google Cloud sign-in named ${connection.ref} on this machine.")
            }
        }
    }

    /** The bearer token `gcloud` mints with the configuration's own identity. */
    private fun cliToken(args: List<String>): String {
        // The CLI gets 30 seconds; its stderr goes only to the log, and the caller sees a generic
        // 401 that asks them to sign in again.
        val result = commands.call(tool, args, 30.seconds)
        if (!result.ok) {
            System.err.println("Cloud: the Google Cloud token command failed: ${result.said}")
            throw CallFailure(
                401,
                "Google Cloud did not give this sign-in a token. Sign in to Google Cloud again.",
            )
        }
        // Trimming drops surrounding whitespace such as the trailing newline so it is not sent as
        // part of the token.
        return result.out.trim()
    }

    private fun library(credentials: () -> GoogleCredentials): TokenSource =
        object : TokenSource { override fun token(): String = run {
            try {
                // credentials() runs on every token call, so a key file is opened and parsed again
                // each time; only IOException is wrapped, and other exceptions propagate
                // unchanged.
                val scoped = credentials().createScoped(SCOPE)
                scoped.refreshIfExpired()
                scoped.accessToken?.tokenValue
                    ?: throw CallFailure(401, "The Google credentials gave no token.")
            } catch (exception: IOException) {
                throw CallFailure(
                    401,
                    "Could not get a Google Cloud token: ${exception.message}",
                    exception,
                )
            }
        } }

    override fun keys(request: CloudKeysRequest): StoredKeys {
        val path = request.keyFile?.trim().orEmpty().let {
            // "~/k.json" resolves to k.json under environment.home, and other paths are kept as
            // typed.
            if (it.startsWith("~/")) environment.home.resolve(it.removePrefix("~/")).toString() else it
        }
        if (path.isNotEmpty() && Files.isRegularFile(Path.of(path))) {
            return StoredKeys(keyFile = path)
        }
        // Blank input, a missing path and a directory all land here, and the message quotes the
        // untrimmed request value.
        throw CloudException(400, "There is no key file at ${request.keyFile}.")
    }

    override fun rawSignal(request: CloudMetricsRequest, metric: String): Signal {
        val stat = request.stat ?: "Average"
        // The match ignores case; any unlisted stat such as "p50" falls back to ALIGN_MEAN but
        // keeps its own name in the Signal.
        val aligner = when (stat.lowercase()) {
            "sum" -> "ALIGN_DELTA"
            "max", "maximum" -> "ALIGN_MAX"
            "min", "minimum" -> "ALIGN_MIN"
            "p99" -> "ALIGN_PERCENTILE_99"
            else -> "ALIGN_MEAN"
        }
        // The first dimension name becomes the grouping key, so its choice depends on the map's
        // iteration order.
        val key = request.dimensions.keys.firstOrNull() ?: "resource_name"
        // For {zone: "a", id: "7"} this gives resource.labels.zone = "a" AND resource.labels.id =
        // "7", and no dimensions gives null.
        val filter = request.dimensions.entries.joinToString(" AND ") { (name, value) ->
            """resource.labels.$name = "$value""""
        }

        // For metric "custom.googleapis.com/queue/depth" the label is "depth", and a sum stat is
        // reported as "Sum".
        return Signal(
            // The raw mode snapshots a custom metric by name under the `custom` namespace.
            id = "custom.$metric",
            label = metric.substringAfterLast('/'),
            kind = "custom",
            unit = "",
            icon = null,
            stat = if (aligner == "ALIGN_DELTA") "Sum" else stat,
            source = GcpMetric(metric, key, aligner, filter = filter.ifEmpty { null }),
            provider = "gcp",
        )
    }
}
