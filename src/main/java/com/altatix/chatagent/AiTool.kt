package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolEffect
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the model calls with JSON arguments. */
interface AiTool : AgentTool {
    /** What the chat shows while it runs. */
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    /** Whether several calls of it may run at once. */
    val batchable: Boolean get() = false

    /** Whether an answer may be reused for the same arguments. */
    val cacheable: Boolean get() = true

    val effect: ToolEffect get() = ToolEffect.READ

    /** How the chat shows a call: `act` or `read`. */
    val kind: String get() = "read"

    /** Runs the call; a [ToolFailure] tells the model what went wrong. */
    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** How the chat shows a call of this tool. */
fun AgentTool.getKind(): String = (this as? AiTool)?.kind ?: "read"
