package com.altatix.cloud.provider.aws

import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.CloudException
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.AwsMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.store.StoredConnection
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.profiles.ProfileFile

/**
 * Everything AWS does for the Cloud page: read the profiles in the user's own
 * config, check and store their keys, turn a connection into SDK credentials, and
 * build a CloudWatch signal for a raw metric.
 */
class AwsProvider(private val environment: CloudEnvironment) : CloudProvider {
    override val id = "aws"
    override val label = "AWS"
    override val tool = "aws"
    override val keysKind = "keys"
    override val regionalMetrics = true
    override val metricsService = "CloudWatch"
    override val logsService = "CloudWatch Logs"

    override val probes = AwsProbes.ALL

    override var scopeNoun: String? = null
        private set

    private val profiles = AwsProfiles(environment)

    /** The home region when a connection lists none. */
    override val fallbackRegion = "us-east-1"

    override fun profiles(): List<CloudProfileResponse> = profiles.all()

    override fun signInCommand(profile: CloudProfileResponse): List<String>? = AwsProfiles.signInArgs(profile.kind, profile.ref)

    override fun keys(request: CloudKeysRequest): StoredKeys {
        // Trimming drops stray whitespace from pasting, and a missing field becomes empty so it
        // fails the checks below with a 400 instead of a null error.
        val keyId = request.accessKeyId?.trim().orEmpty()
        val secret = request.secretAccessKey?.trim().orEmpty()
        if (!KEY_ID.matches(keyId)) {
            throw CloudException(400, "An AWS access key id is 20 capitals and digits, starting AKIA.")
        }
        // Only the length is checked after trimming, not which characters the secret holds.
        if (secret.length != 40) {
            throw CloudException(400, "An AWS secret access key is 40 characters.")
        }
        return StoredKeys(keyId, secret)
    }

    override fun session(
        connection: StoredConnection,
        keys: StoredKeys?,
    ): ProviderSession {
        // The first listed region is the home one; an empty list falls back to us-east-1.
        val home = connection.regions.firstOrNull() ?: fallbackRegion
        return AwsSession(credentials(connection, keys), connection.ref, home, environment.endpoint)
    }

    override fun rawSignal(
        request: CloudMetricsRequest,
        metric: String,
    ): Signal {
        // There is no default namespace, since CloudWatch cannot find a metric by name alone.
        val namespace =
            request.namespace
                ?: throw CloudException(400, "A raw CloudWatch metric needs its namespace: AWS/RDS.")
        // Every dimension key becomes a dimension name and its value is pinned, so
        // {"DBInstanceIdentifier": "db1"} reads that one instance; the stat defaults to Average.
        return Signal(
            id = "custom.$metric",
            label = metric,
            kind = "custom",
            unit = "",
            icon = null,
            stat = request.stat ?: "Average",
            source = AwsMetric(namespace, metric, request.dimensions.keys.toList(), fixed = request.dimensions),
        )
    }

    /**
     * Static keys win outright; the `environment` connection reads the environment
     * variables; otherwise the named profile in the config file is the source.
     */
    private fun credentials(
        connection: StoredConnection,
        keys: StoredKeys?,
    ): AwsCredentialsProvider =
        when {
            // Stored keys take precedence even when the ref is "environment". If a key field is
            // null, this raises a 400 rather than falling back to the profile.
            keys != null ->
                StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(
                        keys.accessKeyId ?: throw CloudException(400, "The access key id is missing"),
                        keys.secretAccessKey ?: throw CloudException(400, "The secret access key is missing"),
                    ),
                )
            // The literal ref "environment" is reserved, so a profile of that name is never read
            // from the config file.
            connection.ref == "environment" -> EnvironmentVariableCredentialsProvider.create()
            else -> profiles.credentials(connection.ref)
        }

    companion object {
        /** 20 capitals and digits starting `AKIA`: long-term keys, as no session token is kept for temporary (`ASIA`) ones. */
        private val KEY_ID = Regex("^AKIA[A-Z0-9]{16}$")
    }
}
