package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/** An agent's tools by name, called as the chat host calls them. */
class ToolRegistry(
    val tools: List<AiTool>,
) {
    private val byName = tools.associateBy { it.name }

    /** Calls the tool [name] with its JSON [args]. */
    suspend fun call(name: String, args: JsonNode, context: ToolContext): ToolResult {
        val tool = byName[name] ?: throw ToolFailure("There is no tool $name.", "use one of: ${byName.keys.joinToString()}.")
        return tool.call(args, context)
    }
}
