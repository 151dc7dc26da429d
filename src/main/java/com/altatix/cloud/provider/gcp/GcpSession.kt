/*
 * Gives read access to one Google Cloud project through its REST APIs. One access token is fetched
 * on first use and shared by every call, including the metrics and logs helpers, which receive it
 * through a lambda. Probe checks and inventory look up a URL template in GcpProbes.ALL and fill
 * {p} and {r} with the encoded project and region, while read accepts any GET address on a
 * googleapis.com host. Refused answers become a CallFailure through refused, which maps
 * GcpFailures states to HTTP-style statuses.
 */
package com.altatix.cloud.provider.gcp

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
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
import java.net.URLEncoder

/** An authenticated window onto one Google Cloud project. */
class GcpSession(
    private val rest: RestClient,
    private val tokens: TokenSource,
    private val project: String,
    /** The email the credential acts as, when already known. */
    private val known: String?,
) : ProviderSession {
    /**
     * Kotlin's lazy reuses the first token for every call; if tokens.token() throws, nothing is
     * cached and the next access tries again.
     */
    private val token: String by lazy { tokens.token() }

    override val identityOperation = "GET cloudresourcemanager/v1/projects"

    /**
     * Looks the project up in Cloud Resource Manager and names the principal the token acts as.
     */
    override fun identity(): Identity {
        val answer = rest.get(
            "https://cloudresourcemanager.googleapis.com/v1/projects/${enc(project)}", token,
        )
        if (!answer.ok) {
            val failure = GcpFailures.access(answer)
            // A 404 is reported as 403, so a missing project and a forbidden one look alike to the
            // caller; anything other than 401, 403 or 404 becomes 502.
            throw CallFailure(
                if (answer.status == 401) 401 else if (answer.status == 403 || answer.status == 404) 403 else 502,
                "Google Cloud refused project $project: ${failure.detail}",
            )
        }
        val body = answer.json
        // A known email is preferred, so tokeninfo is only queried when none was given.
        val account = known ?: tokenInfo() ?: "Application Default Credentials"
        return Identity(
            body?.get("projectId")?.asString() ?: project,
            body?.get("name")?.asString(),
            account,
        )
    }

    /** Asks the tokeninfo endpoint which email the access token stands for; null when it cannot tell. */
    private fun tokenInfo(): String? = runCatching {
        // runCatching turns any failure of this lookup into null, so identity still succeeds and
        // falls back to the fixed label.
        rest.get("https://oauth2.googleapis.com/tokeninfo?access_token=${enc(token)}", token).json?.get("email")?.asString()
    }.getOrNull()

    override fun check(probe: Probe, region: String?): AccessResult {
        val url = GcpProbes.ALL.firstOrNull { it.first.service == probe.service }?.second
            ?: return AccessResult("failed", "No probe for ${probe.service}")
        return try {
            // A null region is replaced by an empty string, so a template holding {r} gets nothing
            // at that spot.
            GcpFailures.access(rest.get(url.replace("{p}", enc(project)).replace("{r}", enc(region.orEmpty())), token))
        } catch (error: CallFailure) {
            AccessResult("failed", error.message)
        }
    }

    override fun inventory(probe: Probe, region: String?, calls: (String) -> Unit): List<CloudResourceResponse> {
        val url = GcpProbes.ALL.firstOrNull { it.first.service == probe.service }?.second
            ?: throw CallFailure(400, "No inventory for ${probe.service}.")
        return RestPages.all(rest, url.replace("{p}", enc(project)).replace("{r}", enc(region.orEmpty())), token,
            region, probe.label, { calls(probe.operation) }, ::refused)
    }

    override fun read(call: ReadCall): ReadResult {
        val given = call.path?.trim()
        if (given == null) {
            throw CallFailure(400, "Give the REST address to GET: https://run.googleapis.com/v2/projects/$project/locations/REGION/services")
        }
        // Relative paths resolve against Cloud Resource Manager.
        val url = if (given.startsWith("/")) "https://cloudresourcemanager.googleapis.com$given" else given
        val host = runCatching { URI.create(url).host }.getOrNull().orEmpty()
        if (!url.startsWith("https://") || !host.endsWith(".googleapis.com")) {
            throw CallFailure(403, "Only Google Cloud's own APIs (https://*.googleapis.com) are read.")
        }
        // A continuation cursor is passed on as the pageToken query parameter.
        val target = call.next?.let { cursor -> url + (if ('?' in url) "&" else "?") + "pageToken=${enc(cursor)}" } ?: url
        return RestPages.read(rest, target, token, "GET ${host.removeSuffix(".googleapis.com")}${URI.create(url).rawPath}", ::refused)
    }

    override fun metrics(query: MetricsQuery, calls: (String) -> Unit): MetricsResult =
        GcpMetrics(rest, { token }, project, ::refused).read(query, calls)

    override fun logs(query: LogsQuery, calls: (String) -> Unit): LogsResult =
        GcpLogs(rest, { token }, project, ::refused).read(query, calls)

    private fun refused(answer: RestAnswer): CallFailure {
        val failure = GcpFailures.access(answer)
        // "not-enabled" gets 409 so callers can tell a disabled API from a denial; when
        // failure.detail is null, the message falls back to the HTTP status.
        val status = when (failure.state) {
            "denied" -> 403
            "not-enabled" -> 409
            else -> 502
        }
        return CallFailure(status, failure.detail ?: "HTTP ${answer.status}")
    }

    /**
     * Form encoding turns a space into '+' rather than %20.
     */
    private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
