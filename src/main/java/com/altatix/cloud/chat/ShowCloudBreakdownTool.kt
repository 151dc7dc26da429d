/*
 * Turns a tool call from the chat model into a cloud breakdown, and returns it as both a text
 * listing and a card widget. Arguments are read into one CloudBreakdownRequest that carries the
 * resource fields plus nested logs and metrics requests, and that request goes to
 * CloudManager.breakdown. A CloudException from that read becomes a ToolFailure with the same
 * message. Each slice of the result becomes one text line for the model, and the whole result is
 * converted into the card's data map.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.WidgetResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.metrics.Summaries
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Resource facts, log shapes and metric breakdowns as one pie or bar card. */
class ShowCloudBreakdownTool(private val cloud: CloudManager) : AiTool {

    override val name = "show_cloud_breakdown"
    override val title = "Breaking it down"
    override val description =
        "Put a pie or bar card in the chat of how something splits: of resources (a service's " +
            "inventory by state, kind, region, or a fact such as engine), of logs (the lines of " +
            "log groups by level or by shape), or of metrics (each resource's total or average " +
            "of signals or a group, by resource: which service has the most traffic). The CLI " +
            "reads and counts; you get every slice."

    /**
     * Only "of" is required. "last" and "region" are each read once here but are copied into
     * several requests in call.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("connection", "The connection's id; leave out when there is only one.")
        .addStringProperty("of", "resources, logs or metrics.")
        .addStringProperty(
            "by",
            "resources: state, kind, region, or a fact (engine, class, runtime); " +
                "logs: level or shape; metrics: resource.",
        )
        .addStringProperty("service", "resources: the service (rds, lambda, run, Microsoft.Web/sites…); every service when left out.")
        .addProperty("groups", JsonArraySchema.builder()
            .description("logs: log groups or log names.")
            .items(JsonStringSchema.builder().build()).build())
        .addStringProperty("text", "logs: a phrase every line must have.")
        .addStringProperty("group", "metrics: traffic, errors, latency, load, or a kind of resource.")
        .addProperty("signals", JsonArraySchema.builder()
            .description("metrics: signal ids.")
            .items(JsonStringSchema.builder().build()).build())
        .addStringProperty("last", "logs and metrics: how far back, 4h. Default 1h for logs, 3h for metrics.")
        .addStringProperty("region", "One region.")
        .required("of")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val connection = CloudReadTools.connection(cloud, args)
        // "of" falls back to "resources" when it is absent, even though the schema marks it as
        // required.
        val of = string(args, "of") ?: "resources"
        // Both nested requests are built on every call, whatever "of" says, so whichever branch
        // "of" selects already has its own connection, last and region.
        val request = CloudBreakdownRequest(
            connection = connection,
            of = of,
            by = string(args, "by"),
            service = string(args, "service"),
            region = string(args, "region"),
            logs = CloudLogsRequest(
                connection = connection, groups = list(args, "groups"), text = string(args, "text"),
                last = string(args, "last"), region = string(args, "region"),
            ),
            metrics = CloudMetricsRequest(
                connection = connection, signals = list(args, "signals"), group = string(args, "group"),
                last = string(args, "last"), region = string(args, "region"),
            ),
        )
        // Only CloudException is turned into a ToolFailure. Any other exception from breakdown
        // passes through unchanged.
        val read = try {
            cloud.breakdown(request)
        } catch (e: CloudException) {
            throw ToolFailure(e.message)
        }
        val text = buildString {
            // The header names the view, title, formatted total, unit and slice count. For
            // example, a "pie" view with 3 slices ends "in 3 parts."
            append("The person now sees a ${read.view} card: ${read.title}, ${Summaries.num(read.total)} ${read.unit} in ${read.slices.size} parts.\n")
            read.slices.forEach { slice ->
                append("- ${slice.label}: ${Summaries.num(slice.value)}")
                // Percentages appear only on pie cards, and only when the total is positive. This
                // keeps a zero total out of the division and leaves bar slices as raw values.
                if (read.total > 0 && read.view == "pie") append(" (${Summaries.num(slice.value / read.total * 100)}%)")
                append("\n")
            }
            // An optional note from the read is added as a last line, after all slices.
            read.note?.let { append(it).append('\n') }
        }
        // convertValue with Map::class.java gives an untyped Map. The cast to Map<String, Any?> is
        // unchecked, which the suppression silences. The card receives every serialized field of
        // the breakdown result, not just the slices.
        @Suppress("UNCHECKED_CAST")
        return ToolResult(
            text,
            summary = read.title,
            widget = WidgetResponse(Widgets.id(context), "cloud_breakdown", read.title, Json.mapper.convertValue(read, Map::class.java) as Map<String, Any?>),
            hint = "answer from these parts in a sentence or two; the card draws them.",
        )
    }
}
