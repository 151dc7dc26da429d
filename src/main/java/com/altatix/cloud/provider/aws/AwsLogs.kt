package com.altatix.cloud.provider.aws

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.cloud.logs.LogLines
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.provider.CallFailure
import java.util.Base64
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient

/**
 * Reads AWS log lines: every group named, across them, in time order.
 *
 * A group is named as a developer names it: exactly, or with a trailing `*` for every group that starts with what comes before it.
 * What comes back is flat — a message, where it came from, its level — and paged by the opaque `next` token the result carries, not by a CloudWatch one.
 */
object AwsLogs {

    /** Groups read at once. More than that is refused, and nothing is read. */
    private const val MAX_GROUPS = 20

    /** Times a group is asked for another page while it has given no lines and still has a next token, before this answers anyway. */
    private const val SCANS = 5

    fun read(client: CloudWatchLogsClient, query: LogsQuery, page: (String) -> Unit): LogsResult {
        if (query.groups.isEmpty()) {
            throw CallFailure(
                400,
                "Name a log group: cloud_inventory with service logs lists them; end a name with * for every group it starts.",
            )
        }

        val groups = query.groups
            .flatMap { name ->
                if (!name.endsWith("*")) {
                    listOf(name)
                } else {
                    val prefix = name.dropLast(1)
                    client.describeLogGroupsPaginator { it.logGroupNamePrefix(prefix) }
                        .flatMap {
                            page("logs:DescribeLogGroups")
                            it.logGroups()
                        }
                        .map { it.logGroupName() }
                }
            }
            .distinct()

        if (groups.isEmpty()) {
            throw CallFailure(404, "No log group starts with ${query.groups.joinToString()}.")
        }
        if (groups.size > MAX_GROUPS) {
            throw CallFailure(
                400,
                "${groups.size} log groups match; a view reads at most $MAX_GROUPS. Name them more closely.",
            )
        }

        val existing = query.next?.let(::decode)
        val text = query.filter ?: query.text?.let { "\"${it.replace("\"", "")}\"" }
        val resume = mutableMapOf<String, String>()

        val lines = groups
            .filter { existing == null || existing.containsKey(it) }
            .flatMap { group ->
                var token = existing?.get(group)
                val found = mutableListOf<CloudLogLineResponse>()
                var scans = 0

                do {
                    page("logs:FilterLogEvents")
                    val page = client.filterLogEvents {
                        it.logGroupName(group)
                            .startTime(query.from.toEpochMilli())
                            .endTime(query.to.toEpochMilli())
                            .limit(query.limit)
                            .also { request -> text?.let(request::filterPattern) }
                            .also { request -> token?.let(request::nextToken) }
                    }
                    for (event in page.events()) {
                        val message = LogLines.clean(event.message().trimEnd())
                        found += CloudLogLineResponse(
                            event.timestamp(),
                            message,
                            "$group ${event.logStreamName()}",
                            LogLines.level(message),
                        )
                    }
                    token = page.nextToken()
                    scans++
                } while (found.isEmpty() && token != null && scans < SCANS)

                token?.let { resume[group] = it }
                found
            }
            .sortedBy { it.at }

        return LogsResult(lines, groups, resume.takeIf { it.isNotEmpty() }?.let(::encode))
    }

    // Each group keeps its own resume token; they travel together as one URL-safe Base64 JSON map.
    private fun encode(tokens: Map<String, String>): String =
        Base64.getUrlEncoder().encodeToString(Json.write(tokens).toByteArray())

    @Suppress("UNCHECKED_CAST")
    private fun decode(token: String): Map<String, String> = runCatching {
        Json.mapper.readValue(
            Base64.getUrlDecoder().decode(token).toString(Charsets.UTF_8),
            Map::class.java,
        ) as Map<String, String>
    }.getOrElse { throw CallFailure(400, "That next token is not one a page gave.") }
}
