/*
 * Serves one Azure subscription through Azure Resource Manager. It reads the subscription's
 * identity, checks access per probe, lists inventory, reads caller-given ARM GET addresses and
 * hands metrics to AzureMetrics. All calls share one bearer token, fetched from TokenSource the
 * first time any method touches it. Probe paths come from AzureProbes by matching the service name
 * and replacing "{s}" with the subscription. Refused page and metrics answers become a CallFailure
 * through refused.
 */
package com.altatix.cloud.provider.azure

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.Identity
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.rest.RestAnswer
import com.altatix.cloud.provider.rest.RestClient
import com.altatix.cloud.provider.rest.RestPages
import com.altatix.cloud.provider.rest.TokenSource
import java.net.URI
import java.util.Base64
import kotlin.text.Charsets
import tools.jackson.databind.JsonNode

/**
 * The Azure Resource Manager session for one subscription. Service calls are
 * paged through the shared [RestPages], using the base paths in [AzureProbes].
 */
class AzureSession internal constructor(
    private val rest: RestClient,
    private val tokens: TokenSource,
    private val subscription: String,
    private val known: String?,
) : ProviderSession {

    /** The token is fetched once, on first use. */
    private val token by lazy { tokens.token() }

    override val identityOperation: String = "GET subscriptions"

    override fun identity(): Identity {
        // This GET both proves the token reaches this subscription and supplies its id and display
        // name.
        val answer = rest.get("$BASE/subscriptions/$subscription?api-version=2022-12-01", token)
        if (!answer.ok) {
            val result = AzureFailures.access(answer)
            // Status 401 stays 401, and 403 and 404 both become 403, so a missing subscription
            // reads as not permitted. Any other status becomes 502.
            val status =
                when {
                    answer.status == 401 -> 401
                    answer.status == 403 || answer.status == 404 -> 403
                    else -> 502
                }
            throw CallFailure(status, "Azure refused subscription $subscription: ${result.detail}")
        }
        val body = answer.json
        // Falls back to the requested subscription when the body has no subscriptionId or no JSON
        // at all.
        val id = body?.get("subscriptionId")?.asString() ?: subscription
        val name = body?.get("displayName")?.asString()
        // Without a known caller, the first identifying claim of the token names the sign-in.
        val principal = known ?: claims()?.let { c ->
            listOf("upn", "unique_name", "email", "appid").firstNotNullOfOrNull { key -> c.get(key)?.asString() }
        } ?: "Azure sign-in"
        return Identity(id, name, principal)
    }

    override fun check(probe: Probe, region: String?): AccessResult {
        // The first entry whose probe service matches wins, and its path carries a "{s}"
        // placeholder for the subscription.
        val path = AzureProbes.ALL.firstOrNull { it.first.service == probe.service }?.second
            ?: return AccessResult("failed", "No probe for ${probe.service}")
        return try {
            // A CallFailure here becomes a "failed" result rather than propagating, unlike
            // inventory.
            AzureFailures.access(rest.get(path.replace("{s}", subscription), token))
        } catch (f: CallFailure) {
            AccessResult("failed", f.message)
        }
    }

    override fun inventory(probe: Probe, region: String?, calls: (String) -> Unit): List<CloudResourceResponse> {
        val path = AzureProbes.ALL.firstOrNull { it.first.service == probe.service }?.second
            ?: throw CallFailure(400, "No inventory for ${probe.service}.")
        // Each time RestPages invokes its callback, calls receives probe.operation, and ::refused
        // maps refused pages.
        return RestPages.all(rest, path.replace("{s}", subscription), token, region, probe.label, { calls(probe.operation) }, ::refused)
    }

    override fun read(call: ReadCall): ReadResult {
        val address = call.path?.trim() ?: throw CallFailure(
            400,
            "Give the ARM address to GET: /subscriptions/$subscription/providers/Microsoft.Sql/servers?api-version=2021-11-01",
        )
        // A relative address such as "/subscriptions/x/..." is prefixed with BASE, while an
        // absolute one is kept as given.
        val url = if (address.startsWith("/")) "$BASE$address" else address
        // The trailing slash means a URL whose host only begins with the same text fails the
        // check.
        if (!url.startsWith("$BASE/")) {
            throw CallFailure(403, "Only Azure Resource Manager ($BASE) is read.")
        }
        if (!url.contains("api-version=")) {
            throw CallFailure(400, "An ARM address needs its api-version: ?api-version=2021-04-01")
        }
        // A next-page link replaces the URL and is checked against BASE again. The operation label
        // still uses the first address's raw path, so all pages share one label.
        val followed = call.next ?: url
        if (!followed.startsWith("$BASE/")) {
            throw CallFailure(403, "A next page is an Azure Resource Manager address (its nextLink); this is not one.")
        }
        return RestPages.read(rest, followed, token, "GET " + URI.create(url).rawPath, ::refused)
    }

    override fun metrics(query: MetricsQuery, calls: (String) -> Unit): MetricsResult =
        AzureMetrics(rest, { token }, subscription, ::refused).read(query, calls)

    /** Maps a refused call to a typed failure by its access state. */
    private fun refused(answer: RestAnswer): CallFailure {
        val failure = AzureFailures.access(answer)
        // For example, state "denied" gives 403 and "not-enabled" gives 409.
        val status =
            when (failure.state) {
                "denied" -> 403
                "not-enabled" -> 409
                else -> 502
            }
        // With no detail, the message is just the status, such as "HTTP 429".
        return CallFailure(status, failure.detail ?: "HTTP ${answer.status}")
    }

    /** The decoded payload of the token when it is a three-part JWT, else null. */
    private fun claims(): JsonNode? = try {
        // A token without exactly three dot-separated parts has no claims.
        val part = token.split('.').takeIf { it.size == 3 }?.get(1) ?: return null
        // Pads to a multiple of four for the decoder: a 10-character part becomes 12 with two '='.
        val padded = part.padEnd((part.length + 3) / 4 * 4, '=')
        Json.mapper.readTree(Base64.getUrlDecoder().decode(padded).toString(Charsets.UTF_8))
    } catch (_: Throwable) {
        // Any decoding or parsing failure yields null, so identity falls back to "Azure sign-in".
        null
    }

    private companion object {
        /**
         * Root for every request and for the allow-list checks in read.
         */
        const val BASE = "https://management.azure.com"
    }
}
