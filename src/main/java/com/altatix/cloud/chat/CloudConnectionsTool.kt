/*
 * Exposes an argument-free chat-agent tool that lists every connection CloudManager returns, each
 * formatted by CloudTools.line, with a count as the summary.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Lists the person's cloud connections, one line each. */
public class CloudConnectionsTool(private val cloud: CloudManager) : AiTool {
    override val name: String = "cloud_connections"
    override val title: String = "Reading cloud connections"
    override val description: String =
        "List the cloud connections the person made: who each acts as, in which account, its regions, and the last access check."
    /**
     * The schema has no properties, so call never reads args.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val all = cloud.connections()
        // An empty list gives a fixed message instead of a header, while the summary still reads
        // "0 connections"; two connections give "Connections (2):" followed by two lines.
        val text = if (all.isEmpty()) "No connection yet."
            else "Connections (${all.size}):\n" + all.joinToString("\n") { CloudTools.line(it) }
        return ToolResult(text, "${all.size} connections")
    }
}
