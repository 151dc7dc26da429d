/*
 * Turns the model's tool arguments into a CloudLogsRequest, reads logs through CloudManager, and
 * returns a text summary for the model along with a cloud_logs widget for the person. The
 * connection is resolved first, then the read runs, and a CloudException becomes a ToolFailure.
 * The summary gives level counts, up to SHAPES shapes in the order read.shapes holds them, a tally
 * of the rest, and a paging token when one is returned. The widget's props are the whole read
 * result converted to a map.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.response.WidgetResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Reads logs from CloudWatch (log groups) or Cloud Logging (log names) and shows a logs card. A group
 * ending in * matches by prefix. The summary gives counts by level and normalised shapes, most frequent
 * first.
 */
class ShowCloudLogsTool(private val cloud: CloudManager) : AiTool {

    override val name = "show_cloud_logs"
    override val title = "Reading logs"

    /**
     * The model reads this text to choose arguments, so it must match the properties declared in
     * parameters below.
     */
    override val description =
        "Read log lines with a connection and put a logs card in the chat: CloudWatch Logs (log groups by name, a trailing * for every group with that prefix) or " +
            "Cloud Logging (log names, empty for the whole project). Narrow by text (a phrase) or filter (the cloud's own: a CloudWatch filter pattern such as " +
            "?ERROR ?Exception, or a Cloud Logging query such as severity>=ERROR). The window is last (30m, 4h) or from and to. You get counts by level and the " +
            "lines grouped by shape (numbers and ids replaced), most first."

    /**
     * No property is marked required, so every argument may be absent and read as null by string
     * or list.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("connection", "The connection's id; leave out when there is only one.")
        .addProperty("groups", JsonArraySchema.builder()
            .description("Log groups (AWS) or log names (Google Cloud): /ecs/checkout, /aws/lambda/*.")
            .items(JsonStringSchema.builder().build()).build())
        .addStringProperty("text", "A phrase every line must have: Timeout, a request id.")
        .addStringProperty("filter", "The cloud's own filter, instead of text.")
        .addStringProperty("last", "How far back: 30m, 4h. Default 1h.")
        .addStringProperty("from", "Or the window's start, ISO.")
        .addStringProperty("to", "The window's end, ISO.")
        .addStringProperty("region", "AWS: the region of the log groups; the connection's first when left out.")
        .addStringProperty("next", "The next page's token, as the last card gave it.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // The connection is resolved before anything else, so a bad or ambiguous connection fails
        // before any log read.
        val id = CloudReadTools.connection(cloud, args)
        // The page token is passed by name, so any parameters between region and next keep their
        // defaults.
        val request = CloudLogsRequest(
            id, list(args, "groups"), string(args, "text"), string(args, "filter"),
            string(args, "last"), string(args, "from"), string(args, "to"),
            string(args, "region"), next = string(args, "next")
        )
        val read = try {
            cloud.logs(request)
        } catch (e: CloudException) {
            // Only status 401 adds the sign-in hint; any other status fails with the message
            // alone.
            throw ToolFailure(e.message, if (e.status == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null)
        }
        val summary = buildString {
            append("The person now sees a logs card: ${read.title}, ${read.lines.size} lines")
            // Level counts are printed as whole numbers, for example ERROR 12, WARN 3.
            if (read.levels.isNotEmpty()) append(" (${read.levels.entries.joinToString { "${it.key} ${it.value.toInt()}" }})")
            append(".\n")
            if (read.shapes.isNotEmpty()) {
                append("By shape, most first:\n")
                // With 45 shapes, the first 30 are listed one per line.
                for (shape in read.shapes.take(SHAPES)) append("- ×${shape.count} [${shape.level}] ${shape.shape}\n")
                val rest = read.shapes.drop(SHAPES)
                // With 45 shapes, the other 15 are folded into one line, and their counts are
                // summed so the model knows how many lines it did not see.
                if (rest.isNotEmpty()) append("And ${rest.size} more shapes covering ${rest.sumOf { it.count }} lines; narrow with text or filter to see them.\n")
            }
            // The token is quoted back word for word so the next call can pass it unchanged as
            // next.
            read.next?.let { append("More lines exist after these: call again with next = \"$it\".\n") }
            // When the read reports no calls, the text reads "no call" instead of ending on an
            // empty list.
            append("Read with ${read.calls.joinToString().ifEmpty { "no call" }}.")
        }
        @Suppress("UNCHECKED_CAST")
        val props = Json.mapper.convertValue(read, Map::class.java) as Map<String, Any?>
        return ToolResult(
            summary,
            "${read.lines.size} lines",
            widget = WidgetResponse(Widgets.id(context), "cloud_logs", read.title, props),
            hint = "answer from the counts and shapes in a sentence or two; the card shows the lines, so never paste them."
        )
    }

    private companion object {
        /**
         * The cap keeps the summary short when there are many distinct shapes.
         */
        const val SHAPES = 30
    }
}
