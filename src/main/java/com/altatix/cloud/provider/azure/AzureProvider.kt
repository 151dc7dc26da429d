/*
 * Describes the Azure provider to callers through fixed properties, lists sign-in profiles, checks
 * service-principal keys before they are stored, and builds signals for raw Azure Monitor metrics.
 * The session method picks where a session's bearer token comes from: stored keys, the AZURE_*
 * environment variables when the connection ref is "environment", or otherwise the az CLI. Each
 * token source is an object whose credential checks and CLI or HTTP calls run only when its
 * token() is invoked. Both token paths ask for a token for the endpoint in MANAGEMENT.
 */
package com.altatix.cloud.provider.azure

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.CloudException
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.provider.rest.RestClient
import com.altatix.cloud.provider.rest.TokenSource
import com.altatix.cloud.setup.CommandRunner
import com.altatix.cloud.store.StoredConnection
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Azure, reading Azure Monitor. Raw resource types need the type as their namespace.
 *
 * A service principal is held outright; a CLI sign-in is borrowed a token from `az` each
 * session.
 */
class AzureProvider internal constructor(
    private val environment: CloudEnvironment,
    private val commands: CommandRunner,
) : CloudProvider {

    private val profiles = AzureProfiles(environment)
    override val tool = "az"
    private val rest = RestClient(environment)

    override val id = "azure"
    override val label = "Azure"
    override val scopeNoun = "Azure subscription"
    override val regionalMetrics = false
    override val metricsService = "Azure Monitor"
    override val logsService = "Azure Monitor Logs"
    override val keysKind = "service-principal"
    override val probes: List<Probe> = AzureProbes.ALL.map { it.first }
    override val fallbackRegion: String? = null

    override fun profiles(): List<CloudProfileResponse> = profiles.all()

    override fun signInCommand(profile: CloudProfileResponse): List<String>? {
        // Only profiles of kind "az" get a sign-in command; the list holds arguments only, such as
        // ["login", "--tenant", t] when a tenant is known, or just ["login"].
        if (profile.kind != "az") return null
        val tenant = profiles.tenant(profile.ref)
        return buildList {
            add("login")
            if (tenant != null) {
                add("--tenant")
                add(tenant)
            }
        }
    }

    // A service principal needs all three of tenant id, client id and client secret.
    override fun keys(request: CloudKeysRequest): StoredKeys {
        // Blank values count as missing as well as null, so "  " is rejected with 400. Because of
        // this check, the !! calls below cannot fail, and each value is trimmed before it is
        // stored.
        val missing = listOf(request.tenantId, request.clientId, request.clientSecret).any { it.isNullOrBlank() }
        if (missing) throw CloudException(400, "A service principal needs a tenant id, a client id and a client secret.")
        return StoredKeys(
            tenantId = request.tenantId!!.trim(),
            clientId = request.clientId!!.trim(),
            clientSecret = request.clientSecret!!.trim(),
        )
    }

    // A raw metric is its name under the resource's own type, passed as `namespace`.
    override fun rawSignal(request: CloudMetricsRequest, metric: String): Signal {
        // With no stat in the request, "Average" is used.
        val stat = request.stat ?: "Average"
        val type = request.namespace
            ?: throw CloudException(400, "A raw Azure metric needs its resource type as namespace: Microsoft.Web/sites.")
        // The signal's stat turns "Total" into "Sum", but AzureMetric gets the stat unchanged. For
        // example, a request for "Total" gives a signal stat of "Sum" and AzureMetric(type,
        // metric, "Total").
        return Signal(
            id = "custom.$metric", label = metric, kind = "custom", unit = "", null,
            stat = if (stat == "Total") "Sum" else stat,
            source = AzureMetric(type, metric, stat), provider = id,
        )
    }

    override fun session(connection: StoredConnection, keys: StoredKeys?): ProviderSession {
        // A subscription is required before any credential path is chosen.
        val subscription = connection.scope ?: throw CloudException(400, "Say which Azure subscription to read.")
        // Stored keys take precedence over the connection ref. Environment variables are read when
        // the session is built; they may be null, which only fails later in token(). The CLI path
        // passes null as the client id.
        return when {
            keys != null -> AzureSession(
                rest, servicePrincipal(keys.tenantId, keys.clientId, keys.clientSecret), subscription, keys.clientId,
            )
            connection.ref == "environment" -> AzureSession(
                rest,
                servicePrincipal(
                    environment.env["AZURE_TENANT_ID"],
                    environment.env["AZURE_CLIENT_ID"],
                    environment.env["AZURE_CLIENT_SECRET"],
                ),
                subscription,
                environment.env["AZURE_CLIENT_ID"],
            )
            else -> AzureSession(rest, cliToken(subscription), subscription, null)
        }
    }

    // Asks the az CLI for a management token of the signed-in account.
    private fun cliToken(subscription: String): TokenSource = object : TokenSource { override fun token(): String = run {
        // The CLI call is limited to 30 seconds and asks for JSON output so the token can be read
        // from a field.
        val result = commands.call(
            tool,
            listOf("account", "get-access-token", "--subscription", subscription, "--resource", MANAGEMENT, "--output", "json"),
            30.toDuration(DurationUnit.SECONDS),
        )
        // The CLI's own output goes only to stderr; the caller sees a generic 401 asking for a
        // fresh sign-in.
        if (!result.ok) {
            System.err.println("Cloud: the Azure token command failed: ${result.said}")
            throw CallFailure(401, "Azure did not give this sign-in a token. Sign in to Azure again.")
        }
        // If the command succeeds but the JSON has no accessToken field, the result is 502 rather
        // than 401.
        Json.mapper.readTree(result.out).get("accessToken")?.asString()
            ?: throw CallFailure(502, "Azure did not give this sign-in a token. Sign in to Azure again.")
    } }

    // A service principal trades a client secret for a token.
    private fun servicePrincipal(tenant: String?, client: String?, secret: String?): TokenSource = object : TokenSource { override fun token(): String = run {
        // This repeats the keys() check because the environment path can reach this method with
        // unset variables.
        if (tenant.isNullOrBlank() || client.isNullOrBlank() || secret.isNullOrBlank()) {
            throw CallFailure(400, "A service principal needs a tenant id, a client id and a client secret.")
        }
        val answer = rest.postForm(
            "https://login.microsoftonline.com/$tenant/oauth2/v2.0/token",
            mapOf(
                "grant_type" to "client_credentials",
                "client_id" to client,
                "client_secret" to secret,
                "scope" to "$MANAGEMENT.default",
            ),
        )
        if (!answer.ok) {
            // Azure's error_description is used when the body has one; otherwise the message falls
            // back to the status, for example "HTTP 400".
            val why = answer.json?.get("error_description")?.asString() ?: "HTTP ${answer.status}"
            throw CallFailure(401, "Azure refused the service principal: $why")
        }
        // A successful response that has no access_token field gives 502.
        answer.json?.get("access_token")?.asString() ?: throw CallFailure(502, "Azure gave no token.")
    } }

    private companion object {
        const val MANAGEMENT = "https://management.azure.com/"
    }
}
