package com.altatix.cloud.provider.rest

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.Redaction
import java.net.URLEncoder
import kotlin.text.Charsets
import tools.jackson.databind.JsonNode

/**
 * The paginated-list machinery the REST inventory providers all need: walk the pages with a larger
 * page size, tolerate the common collection container names, map an item to a resource through
 * field-name guesses, and redact the read output.
 */
object RestPages {
    /** Page size asked for in place of a one-item page size. */
    private const val PAGE = 500

    /** A runaway `nextLink`/`nextPageToken` chain stops here instead of looping forever. */
    private const val MAX_PAGES = 200

    /**
     * Walks every page of a collection.
     *
     * [url] is the provider's first-page request; its page size is raised there. Paging prefers the
     * body's `nextLink` over a body `nextPageToken`, which is sent back as a `pageToken` query
     * parameter on [url]. [failed] maps a non-2xx answer onto a [CallFailure].
     */
    fun all(
        rest: RestClient,
        url: String,
        token: String,
        region: String?,
        kind: String,
        page: (String) -> Unit,
        failed: (RestAnswer) -> CallFailure,
    ): List<CloudResourceResponse> {
        val out = mutableListOf<CloudResourceResponse>()
        var next: String? = bigger(url)
        var pages = 0
        // Stops after MAX_PAGES requests. If next is still set afterwards, the cap ended the walk,
        // not the API.
        while (next != null && pages < MAX_PAGES) {
            // Called once per request, before it is sent.
            page(kind)
            val answer = rest.get(next, token)
            if (!answer.ok) throw failed(answer)
            // A 2xx answer with no JSON body ends the walk and returns the items gathered so far.
            val json = answer.json ?: return out
            // Items come from `value` if it is an array, else from the first array-valued
            // property. A body with neither adds nothing.
            items(json).forEach { out += resource(it, region, kind) }
            // A `nextLink` is used as given. A token is always applied to the first-page [url],
            // not the previous page's URL, so each page replaces `pageToken` rather than stacking
            // it.
            next =
                json.get("nextLink")?.asString()?.takeIf { it.isNotBlank() }
                    ?: json.get("nextPageToken")?.asString()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { withParam(url, "pageToken", it) }
            pages++
        }
        // Reached only when the cap cut off a chain that still had a next page.
        if (next != null) {
            throw CallFailure(507, "$kind has more than $MAX_PAGES pages; read it with a filter instead.")
        }
        return out
    }

    /**
     * Runs a fixed GET and redacts the JSON answer; a non-JSON answer is redacted as its raw body.
     */
    fun read(
        rest: RestClient,
        url: String,
        token: String,
        operation: String,
        failed: (RestAnswer) -> CallFailure,
    ): ReadResult {
        val answer = rest.get(url, token)
        if (!answer.ok) throw failed(answer)
        val raw = answer.json?.let { Json.mapper.convertValue(it, Any::class.java) } ?: answer.body
        val hidden = mutableListOf<String>()
        val cleaned = Redaction.clean(raw, hidden)
        // Unlike [all], the token wins over `nextLink` here. Both are read from the unredacted
        // body, and only when it is a JSON object.
        val next = (raw as? Map<*, *>)?.let { (it["nextPageToken"] ?: it["nextLink"]) as? String }
        return ReadResult(operation, cleaned, next, hidden)
    }

    /** The items of a list body, tolerant about which container name the API used. */
    private fun items(json: JsonNode): List<JsonNode> =
        (json.get("value")?.takeIf { it.isArray }
            ?: json.properties().firstOrNull { it.value.isArray }?.value)
            ?.toList()
            .orEmpty()

    /** Maps one item to a [CloudResourceResponse] by the field names common REST APIs use. */
    private fun resource(
        item: JsonNode,
        region: String?,
        kind: String,
    ): CloudResourceResponse {
        // Only scalar, non-blank values count, so an object-valued `name` falls through to the
        // next path. With no match at all, the id is "?".
        val id = resourceText(item, "id", "selfLink", "name") ?: "?"
        val name =
            resourceText(item, "displayName", "name", "id")
                ?.substringAfterLast('/') ?: id
        val details = linkedMapOf<String, String>()
        resourceText(item, "type")?.let { details["type"] = it }
        resourceText(item, "sku.name", "settings.tier", "tier", "machineType")
            ?.let { details["size"] = it.substringAfterLast('/') }
        resourceText(item, "databaseVersion", "properties.version", "currentMasterVersion", "kind")
            ?.let { details["version"] = it }
        resourceText(item, "createTime", "creationTimestamp", "timeCreated", "properties.creationDate")
            ?.let { details["created"] = it }
        return CloudResourceResponse(
            id = id,
            name = name,
            kind = kind,
            region = resourceText(item, "location", "region", "zone")?.substringAfterLast('/') ?: region,
            state = resourceText(item, "state", "status", "properties.provisioningState", "properties.state", "lifecycleState"),
            details = details,
        )
    }

    /** The same URL with its page-size parameter raised, whichever way the API spells it. */
    private fun bigger(url: String): String =
        url.replace(Regex("([?&](?:pageSize|maxResults|%24top)=)1\\b"), "$1$PAGE")

    /** The same URL with one query parameter replaced (or added). */
    private fun withParam(
        url: String,
        name: String,
        value: String,
    ): String {
        // Raises the page size again, since [url] is the unraised first-page URL. For
        // `...?maxResults=1` and token `a b` this gives `...?maxResults=500&pageToken=a+b`. Only a
        // value of exactly 1 is raised, so `pageSize=10` stays as it is.
        val base = bigger(url).replace(Regex("[?&]$name=[^&]*"), "")
        val joiner = if (base.contains('?')) "&" else "?"
        return base + joiner + "$name=" + URLEncoder.encode(value, Charsets.UTF_8)
    }

    /** First non-blank value among dotted paths (`sku.name`), for fields whose name varies by API. */
    private fun resourceText(
        item: JsonNode,
        vararg path: String,
    ): String? =
        path
            .asSequence()
            .map { p -> p.split('.').fold<String, JsonNode?>(item) { n, k -> n?.get(k) } }
            .firstNotNullOfOrNull { it?.takeIf { n -> n.isValueNode }?.asString()?.takeIf { s -> s.isNotBlank() } }
}
