package com.altatix.cloud.provider.gcp

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.cloud.logs.LogLines
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.rest.RestAnswer
import com.altatix.cloud.provider.rest.RestClient
import java.time.Instant
import tools.jackson.databind.JsonNode

/**
 * Reads log lines from Cloud Logging.
 *
 * The filter is boolean: the time range, the groups as `logName:` matches (a trailing `*` dropped),
 * the text as a quoted literal and the caller's own filter, joined with AND. The payload can be the
 * text a program printed, a structured message, an HTTP request or an audit record, so [text] finds
 * whichever it is.
 */
internal class GcpLogs(
    private val rest: RestClient,
    private val token: () -> String,
    private val project: String,
    private val refused: (RestAnswer) -> CallFailure,
) {
    fun read(query: LogsQuery, page: (String) -> Unit): LogsResult {
        val groups = query.groups

        val filter = buildList {
            add("timestamp >= \"${query.from}\" AND timestamp <= \"${query.to}\"")
            // Quotes are removed so a group cannot end the quoted string early. The trailing `*`
            // is dropped because `logName:` already matches as a substring. The OR list is
            // bracketed so the outer ANDs apply to the whole set.
            if (groups.isNotEmpty()) add(groups.joinToString(" OR ", prefix = "(", postfix = ")") { "logName:\"${it.trimEnd('*').replace("\"", "")}\"" })
            // Quotes are removed so the text stays one literal.
            query.text?.let { add("\"${it.replace("\"", "")}\"") }
            // Bracketed so an OR inside the caller's filter cannot escape the AND with the time
            // range.
            query.filter?.let { add("($it)") }
        }.joinToString(" AND ")

        val body = Json.write(buildMap<String, Any?> {
            put("resourceNames", listOf("projects/$project"))
            put("filter", filter)
            put("orderBy", "timestamp asc")
            put("pageSize", query.limit)
            query.next?.let { put("pageToken", it) }
        })

        page("POST logging/v2/entries:list")
        val answer = rest.postJson("https://logging.googleapis.com/v2/entries:list", body, token())
        if (!answer.ok) throw refused(answer)

        // A reply without "entries" yields no lines.
        val lines = answer.json?.get("entries")?.toList().orEmpty().map { entry ->
            val text = LogLines.clean(entry.text())
            CloudLogLineResponse(
                at = Instant.parse(entry["timestamp"].asString()).toEpochMilli(),
                message = text,
                source = entry.source(),
                level = LogLines.level(text, entry["severity"]?.asString()),
            )
        }

        return LogsResult(
            lines = lines,
            groups = groups.ifEmpty { listOf("projects/$project") },
            next = answer.json?.get("nextPageToken")?.asString()?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * The line an entry carries: a textPayload as it is; a jsonPayload's "message" or "msg", else
     * the whole payload; an httpRequest's method, URL and status; a protoPayload's status message,
     * else its method name, else the whole payload.
     */
    private fun JsonNode.text(): String {
        this["textPayload"]?.asString()?.let { return it }
        this["jsonPayload"]?.let { json ->
            return json["message"]?.asString() ?: json["msg"]?.asString() ?: Json.write(json)
        }
        this["httpRequest"]?.let { request ->
            return listOfNotNull(request["requestMethod"]?.asString(), request["requestUrl"]?.asString(), request["status"]?.asString())
                .joinToString(" ")
        }
        this["protoPayload"]?.let { proto ->
            return proto["status"]?.get("message")?.asString() ?: proto["methodName"]?.asString() ?: Json.write(proto)
        }
        // An entry with none of these payloads gives an empty line.
        return ""
    }

    /** The resource type and its service, function or instance name; the log's own name when neither is there. */
    private fun JsonNode.source(): String {
        val resource = this["resource"]
        val name = resource?.get("labels")?.get("service_name")?.asString()
            ?: resource?.get("labels")?.get("function_name")?.asString()
            ?: resource?.get("labels")?.get("instance_id")?.asString()
        return listOfNotNull(resource?.get("type")?.asString(), name).joinToString(" ")
            .ifEmpty { this["logName"]?.asString()?.substringAfterLast('/').orEmpty() }
    }
}
