/*
 * Builds a cloud metrics query from a model's JSON arguments, runs it through CloudManager, and
 * answers in two forms: text for the model and a chart card widget for the person. The flow goes
 * from `call`, through argument parsing with `CloudReadTools.connection`, `string` and `listArg`,
 * to `cloud.metrics`. A text block is then built with one summary line per series, the series that
 * drew no line, and the calls made. The whole result is converted into widget properties. A
 * `CloudException` with status 401 becomes a `ToolFailure` carrying a sign-in hint. Only the
 * injected CloudManager is kept between calls.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.WidgetResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.metrics.Signals
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Read cloud metrics and paint a chart card: a grouped set ("traffic", "load", a service kind, …),
 * specific signal ids, or one raw metric. The card shows a row per series with its line, its range,
 * and its change against the same window a day earlier, opening to the full charts.
 */
internal class ShowCloudMetricsTool(private val cloud: CloudManager) : AiTool {

    override val name = "show_cloud_metrics"
    override val title = "Charting metrics"

    /**
     * `Signals.describe()` is evaluated once, when the tool is constructed, so the signal list in
     * this text reflects that moment.
     */
    override val description =
        "Read metrics with a connection (CloudWatch, Cloud Monitoring or Azure Monitor) and put a chart card in the chat: a row per series with its line, its " +
            "range and its change against the same window a day earlier, opening to full charts. Name a group (traffic, errors, latency, load, or a kind of " +
            "resource: rds, lb, lambda, run, sql, web, postgres…), or signals by id (" + Signals.describe() + "), or one raw metric (AWS: namespace, metric, " +
            "stat, dimensions; Google Cloud: metric as its type, stat, dimensions as resource labels; Azure: namespace as the resource type, metric, stat as the aggregation). " +
            "Resources narrow it (their names as the metric's dimension has them); every resource that reports it otherwise. The window is last (30m, 4h, 2d, 1w) or from and to. " +
            "You get one summary line per series to answer from."

    /**
     * No property is marked required, and nothing here makes group, signals and a raw metric
     * exclusive of each other.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("connection", "The connection's id; leave out when there is only one.")
        .addStringProperty("group", "traffic, errors, latency, load, or a kind: rds, lb, lambda, apigateway, sqs, ecs, cache, dynamodb.")
        .addProperty(
            "signals",
            JsonArraySchema.builder()
                .description("Signal ids, e.g. rds.cpu_pct, lb.requests.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .addProperty(
            "resources",
            JsonArraySchema.builder()
                .description("Resource names to chart, e.g. the DB instance's identifier; empty for all.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .addStringProperty("last", "How far back: 30m, 4h, 2d, 1w. Default 3h.")
        .addStringProperty("from", "Or the window's start, ISO: 2026-11-19T22:00:00Z.")
        .addStringProperty("to", "The window's end, ISO; now when left out.")
        .addStringProperty("region", "One region; every region of the connection when left out.")
        .addStringProperty("namespace", "A raw metric's namespace: AWS/RDS.")
        .addStringProperty("metric", "A raw metric's name: ReplicaLag.")
        .addStringProperty("stat", "A raw metric's statistic: Average, Sum, Maximum, p99.")
        .addProperty(
            "dimensions",
            JsonObjectSchema.builder()
                .description("A raw metric's dimensions: {\"DBInstanceIdentifier\": \"orders-db\"}.")
                .build(),
        )
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val connection = CloudReadTools.connection(cloud, args)
        // Dimensions are read only when the argument is a JSON object, and each value is taken as
        // a string. For example, `{"DBInstanceIdentifier": "orders-db"}` gives a one-entry map. An
        // absent or non-object value gives an empty map.
        val dims = args.get("dimensions")?.takeIf { it.isObject }?.properties()
            ?.associate { it.key to it.value.asString() } ?: emptyMap()
        val request = CloudMetricsRequest(
            connection = connection,
            signals = listArg(args, "signals"),
            group = string(args, "group"),
            namespace = string(args, "namespace"),
            metric = string(args, "metric"),
            stat = string(args, "stat"),
            dimensions = dims,
            resources = listArg(args, "resources"),
            last = string(args, "last"),
            from = string(args, "from"),
            to = string(args, "to"),
            region = string(args, "region"),
        )
        // Only `CloudException` is caught here; any other exception leaves `call` unchanged.
        val result = try {
            cloud.metrics(request)
        } catch (e: CloudException) {
            // A 401 status adds a hint pointing the model at the `show_cloud_sign_in` tool. Every
            // other status keeps just the message.
            throw ToolFailure(e.message, if (e.status == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null)
        }

        val text = buildString {
            // `period / 60` is integer division: a period of 300 reads "5 min", and anything under
            // 60 reads "0 min".
            append("The person now sees a chart card: ${result.title}, ${result.series.size} series at one point per ${result.period / 60} min.\n")
            // A series with a region gets a suffix such as " [eu-west-1]", so lines from different
            // regions stay apart.
            result.series.forEach { s ->
                append("- ").append(s.summary).append(s.region?.let { " [$it]" }.orEmpty()).append('\n')
            }
            if (result.missing.isNotEmpty()) append("No line for: ").append(result.missing.joinToString("; ")).append('\n')
            // An empty calls list prints "no call" instead of leaving the sentence blank.
            append("Read with ${result.calls.joinToString().ifEmpty { "no call" }}.")
        }

        // The result is turned into a plain map so the widget carries every field of it, which the
        // card then draws from.
        val props = Json.mapper.convertValue(result, Map::class.java) as Map<String, Any?>
        return ToolResult(
            content = text,
            summary = "${result.series.size} series",
            widget = WidgetResponse(Widgets.id(context), "cloud_timeseries", result.title, props),
            hint = "answer in a sentence or two from these summaries; the card draws the chart, so never draw one in text or a table.",
        )
    }

    /**
     * Non-array values give an empty list. Entries are trimmed, and blank or null ones are
     * dropped, so `[" rds.cpu_pct ", "", "lb.requests"]` becomes `["rds.cpu_pct", "lb.requests"]`.
     */
    private fun listArg(args: JsonNode, name: String): List<String> =
        args.get(name)?.takeIf { it.isArray }?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) } ?: emptyList()
}
